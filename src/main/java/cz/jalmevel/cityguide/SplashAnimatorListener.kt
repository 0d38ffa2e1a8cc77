package cz.jalmevel.cityguide

/**
 * The listener MainActivity adds to a finite splash animation: when it ends, doBefore leaves the
 * splash and doAfter opens the first screen.
 */
@Suppress("FunctionName")
fun SplashAnimatorListener(doBefore: () -> Any?, doAfter: () -> Unit): TransformFromSplashListener =
    TransformFromSplashListener({ doBefore() }, doAfter)
