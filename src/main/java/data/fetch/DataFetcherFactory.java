package data.fetch;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.f_2;
import com.bumptech.glide.load.data.g_2;
import com.bumptech.glide.load.data.h;

import java.nio.ByteBuffer;

import wrappers.TypedWrapper;

public final class DataFetcherFactory implements f_2 {
    public final int type;

    public DataFetcherFactory(int index) {
        this.type = index;
    }

    @Override
    public final Class a() {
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
    public final g_2 b(Object data) {
        switch (type) {
            case 0:
                ByteBuffer buffer = (ByteBuffer) data;
                return new TypedWrapper(buffer, 3);
            case 1:
                return new h(data);
            default:
                ParcelFileDescriptor descriptor = (ParcelFileDescriptor) data;
                return new h(descriptor);
        }

    }
}
