package app.home;

import androidx.fragment.app.Fragment;

/**
 * A fragment that hosts screens in tabs; the lists only test for it (instanceof).
 */
public class TabHostFragment extends Fragment {
}
