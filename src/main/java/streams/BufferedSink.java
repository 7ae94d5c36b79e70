/*
 * Declares a sink backed by an in-memory Buffer, with typed writes that return a BufferedSink,
 * plus emit and access to the sink as a stream or a channel.
 */
package streams;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

import okio.ByteString;

public interface BufferedSink extends Sink, WritableByteChannel {

     Buffer buffer();

     OutputStream outputStream();

     Buffer emit();

     BufferedSink emitCompleteSegments();

     BufferedSink writeUtf8(String str);

     BufferedSink writeDecimalLong(long value);

     /**
      * Redeclared without throws IOException, so callers holding this type need not catch it.
      */
     @Override
     void flush();

     BufferedSink writeByteString(ByteString byteString);

     BufferedSink write(byte[] source);

     BufferedSink write(byte[] source, int offset, int byteCount);

     BufferedSink writeByte(int value);

     BufferedSink writeInt(int value);

     BufferedSink writeShort(int value);
}
