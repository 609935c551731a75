package unnamed;

/**
 * Abstract base whose only state is a public count field.
 */
public abstract class MediaBase
{
    public int count;
}
