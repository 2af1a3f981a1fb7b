/*
 * A Glide rewinder factory whose int selects one data kind for both methods. 0 wraps a ByteBuffer
 * in ByteBufferRewinder, 1 returns a rewinder that hands back the same object untouched, and every
 * other value wraps a ParcelFileDescriptor.
 */
package data.fetch;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bytes.ByteBufferRewinder;

import java.nio.ByteBuffer;

public final class DataRewinderFactory implements DataRewinder.Factory {
    public final int type;

    public DataRewinderFactory(int rewinderType) {
        this.type = rewinderType;
    }

    @Override
    public final Class getDataClass() {
        switch (type) {
            case 0:
                return ByteBuffer.class;
            case 1:
                throw new UnsupportedOperationException("Not implemented");
            default:
                return ParcelFileDescriptor.class;
        }
    }

    @Override
    public final DataRewinder build(Object data) {
        switch (type) {
            case 0:
                // build casts without checking, so data must be of the class getDataClass reports
                // for the same type; anything else throws ClassCastException.
                ByteBuffer buffer = (ByteBuffer) data;
                return new ByteBufferRewinder(buffer);
            case 1:
                // Hands the data back as it is, with nothing to rewind or clean up.
                return new DataRewinder() {
                    @Override
                    public Object rewindAndGet() {
                        return data;
                    }

                    @Override
                    public void cleanup() {
                    }
                };
            // default takes every value except 0 and 1, negatives included.
            default:
                ParcelFileDescriptor descriptor = (ParcelFileDescriptor) data;
                return new ParcelFileDescriptorRewinder(descriptor);
        }

    }
}
