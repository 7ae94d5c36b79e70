/*
 * Byte sink that takes bytes from a Buffer; flush and close declare no checked exception.
 */
package streams;

import java.io.Closeable;
import java.io.Flushable;

public interface Sink extends Closeable, Flushable {

     Timeout timeout();

     void write(Buffer buffer, long byteCount);

     @Override
     void flush();

     @Override
     void close();
}
