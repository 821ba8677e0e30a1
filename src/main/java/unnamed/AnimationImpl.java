package unnamed;

/** An insets animation: PlatformAnimationImpl on API 30 and newer, CompatAnimationImpl before. */
public abstract class AnimationImpl {
}
