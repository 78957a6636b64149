package im.common.rest;

/**
 * What a connection gives back once it has sent its answer.
 */
public interface RestResult
{
}
