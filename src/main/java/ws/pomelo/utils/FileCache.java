package ws.pomelo.utils;

/**
 * ImageLoader declares a field of this type but keeps its files itself.
 */
public class FileCache {
}
