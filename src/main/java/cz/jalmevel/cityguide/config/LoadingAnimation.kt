package cz.jalmevel.cityguide.config

/**
 * What the splash shows while the app starts: the progress bar, or a Lottie animation (played
 * once next to the progress bar, or looped instead of it).
 */
sealed class LoadingAnimation {
    class LottieAnimation(val isInfinitive: Boolean) : LoadingAnimation()
}
