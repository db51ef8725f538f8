package data;

/**
 * The emoji metadata list: a BufferTable that adds nothing. The emoji metadata table is cast to
 * this type.
 */
public final class MetadataList extends BufferTable {
}
