/*
 * Static entry points that hand off to JvmStreams for raw sinks and sources over files, streams
 * and sockets, and to StreamBuffers for buffered wrappers. The class is abstract and has only
 * static members, so it is not instantiated directly.
 */
package streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class StreamFactories {

    /**
     * Unlike source(File), this declares FileNotFoundException.
     */
    public static final Sink sink(File file) throws FileNotFoundException {
        return JvmStreams.sink(file);
    }

    public static final BufferedSink bufferedSink(Sink sink) {
        return StreamBuffers.buffer(sink);
    }

    public static final BufferedSource bufferedSource(Source source) {
        return StreamBuffers.buffer(source);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError assertionError) {
        return JvmStreams.isAndroidGetsocknameError(assertionError);
    }

    public static final Sink sink(OutputStream outputStream) {
        return JvmStreams.sink(outputStream);
    }

    /**
     * Both socket overloads declare IOException.
     */
    public static final Sink sink(Socket socket) throws IOException {
        return JvmStreams.sink(socket);
    }

    public static final Source source(File file) {
        return JvmStreams.source(file);
    }

    public static final Source source(InputStream inputStream) {
        return JvmStreams.source(inputStream);
    }

    public static final Source source(Socket socket) throws IOException {
        return JvmStreams.source(socket);
    }

}
