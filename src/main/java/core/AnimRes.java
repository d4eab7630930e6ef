package core;

import com.solaregde.apps.monitoring.R;

/** The app's anim resources, under the names the code uses. */
public final class AnimRes {
    public static final int LABEL_REPEAT_ANIMATION = R.anim.label_repeat_animation;
    public static final int enter = R.anim.enter;
    public static final int enterAnim = R.anim.enter_anim;
    public static final int exit = R.anim.exit;
    public static final int exitAnim = R.anim.exit_anim;
    public static final int loadingSpinner = R.anim.loading_spinner;
}
