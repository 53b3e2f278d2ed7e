package com.privarel;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy graphics decode no image from a file descriptor on SDK 35, so
 * ImageView.setImageURI(file uri) fails there; this reads the descriptor as a stream instead,
 * which Robolectric decodes. Every other call goes to Robolectric's own shadow.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws Exception {
        Method fromStream = ImageDecoder.class.getDeclaredMethod(
                "nCreate", InputStream.class, byte[].class, boolean.class, ImageDecoder.Source.class);
        fromStream.setAccessible(true);
        return (ImageDecoder) fromStream.invoke(null, new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
