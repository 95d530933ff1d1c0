package app.home;

import androidx.fragment.app.Fragment;

/**
 * A fragment that hosts a module's screen as its child; the lists only test for it (instanceof).
 */
public class ModuleHostFragment extends Fragment {
}
