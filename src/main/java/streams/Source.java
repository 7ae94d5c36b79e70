/*
 * Byte source that reads into a Buffer; unlike Sink, its close still declares IOException.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {

     Timeout timeout();

     long read(Buffer buffer, long byteCount);

     @Override
     void close() throws IOException;
}
