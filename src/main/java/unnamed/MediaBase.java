package unnamed;

/**
 * Abstract base whose only state is updateStep, the step AudioPlayer.update works on.
 */
public abstract class MediaBase
{
    public int updateStep;
}
