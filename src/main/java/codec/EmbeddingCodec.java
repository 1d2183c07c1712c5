package codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

/**
 * Carries a face embedding between Java and JavaScript as Base64 (no line breaks) of its floats,
 * each as a little-endian IEEE 754 value.
 */
public class EmbeddingCodec {

    public static String encode(float[] embedding) {
        ByteBuffer buffer = ByteBuffer.allocate(embedding.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(embedding);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    /**
     * Throws IllegalArgumentException when s is not Base64 or its bytes are not whole floats.
     */
    public static float[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        if (bytes.length % 4 != 0) {
            throw new IllegalArgumentException("not an embedding: " + bytes.length + " bytes");
        }
        float[] embedding = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(embedding);
        return embedding;
    }
}
