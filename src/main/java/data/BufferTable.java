/*
 * Base for FlatBuffers tables. Callers set buffer and position and then call fieldOffset.
 */
package data;

import java.nio.ByteBuffer;

/**
 * A table in a FlatBuffers buffer (the emoji metadata format): the table starts at position and
 * its vtable, at position minus the int stored there, gives each field's offset.
 */
public class BufferTable {
    public ByteBuffer buffer;
    public int position;

    /**
     * Offset of the field whose vtable entry is at vtableOffset (4, 6, ...), relative to position,
     * or 0 when the table does not have the field.
     */
    public int fieldOffset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        // The vtable's first short is its own size in bytes. A size of 8 covers the entries at 4
        // and 6, so a vtableOffset of 8 gives 0.
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
