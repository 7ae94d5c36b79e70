/*
 * Declares a source backed by an in-memory Buffer, with typed reads of bytes, integers, strings
 * and ByteStrings, line reads, select against Options, and access to the source as a stream or a
 * channel.
 */
package streams;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import okio.ByteString;

public interface BufferedSource extends Source, ReadableByteChannel {

     Buffer buffer();

     /**
      * The reads marked with EOFException declare that checked exception, so callers must handle
      * it; require, exhausted, select and readString declare none.
      */
     long readDecimalLong() throws EOFException;

     InputStream inputStream();

     int readInt() throws EOFException;

     int select(Options options);

     boolean exhausted();

     String readUtf8(long byteCount) throws EOFException;

     String readString(Charset charset);

     byte readByte() throws EOFException;

     String readUtf8LineStrict(long limit) throws EOFException;

     void require(long byteCount);

     String readUtf8Line() throws EOFException;

     ByteString readByteString(long byteCount) throws EOFException;

     int readIntLe() throws EOFException;

     byte[] readByteArray(long byteCount) throws EOFException;

     short readShort() throws EOFException;

     long readLong() throws EOFException;

     short readShortLe() throws EOFException;

     void skip(long byteCount) throws EOFException;
}
