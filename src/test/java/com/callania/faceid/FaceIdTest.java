/*
 * Exercises the face recognition native module through its promises: loading a model with a hash
 * check, registering faces from images or from given embeddings, recognizing images against the
 * registered faces, and matching encoded embeddings. Each test first clears the shared recognizer
 * and writes a fresh model file into a temporary folder, so no state carries over. Images are
 * black PNGs with one solid coloured box as the face, so moving the box or changing its colour is
 * the only difference between pictures. The test waits for answers that come back later by running
 * the main looper until the promise settles.
 */
package com.callania.faceid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import app.face.FaceRecognizer;
import app.face.Recognition;
import codec.EmbeddingCodec;
import com.callania.TestApp;
import com.facebook.react.bridge.Arguments;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaceIdTest {
    /**
     * A new folder for each test holds the model and the images and is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FaceIdModule faceId;
    private String model;

    /**
     * The recognizer is a shared singleton, so clearing it first keeps one test's model, faces or
     * threshold from leaking into the next.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.resetFaceRecognizer();
        faceId = TestApp.module(FaceIdModule.class);
        // The TensorFlow Lite stand-in's model: its output size, 3, as a little-endian int32.
        model = folder.newFile("model.tflite").getPath();
        Files.write(new File(model).toPath(), new byte[]{3, 0, 0, 0});
    }

    /**
     * All images share one size, 320 by 240, and a black background.
     */
    private String image(String name, int color, Rect box) throws Exception {
        return TestApp.png(folder.newFile(name), 320, 240, Color.BLACK, color, box);
    }

    /**
     * Only the path and the hash differ between tests; the three numbers after them are passed
     * unchanged every time.
     */
    private TestApp.Answer initModel(String path, String sha256) {
        TestApp.Answer answer = new TestApp.Answer();
        faceId.initModel(path, sha256, 112, 127.5f, 128f, answer);
        return answer;
    }

    private Map<String, Object> recognize(String path, float threshold) throws InterruptedException {
        TestApp.Answer answer = new TestApp.Answer();
        faceId.recognize(path, threshold, answer);
        // Recognition answers later, so the looper runs until the promise settles; if it has not
        // settled after about 500 tries, map() on the null value fails the test.
        TestApp.await(() -> answer.settled);
        return answer.map();
    }

    private TestApp.Answer addFaceFeature(String path, String embedding) throws InterruptedException {
        TestApp.Answer answer = new TestApp.Answer();
        faceId.addFaceFeature(path, embedding, answer);
        TestApp.await(() -> answer.settled);
        return answer;
    }

    @Test
    public void initModelChecksFileAndHashAndKeepsTheEarlierModel() throws Exception {
        String face = image("face.png", Color.RED, new Rect(100, 60, 220, 200));
        // Before any model is loaded, recognition answers distance -1.0.
        assertEquals(-1.0, recognize(face, 0.7f).get("distance"));

        // The lower-case hex SHA-256 of the file as written is the hash that must pass.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(model).toPath())));
        assertEquals(true, initModel(model, sha256).value);
        // A missing file is refused even with an empty hash.
        TestApp.Answer missing = initModel(folder.getRoot() + "/none.tflite", "");
        // Every occurrence of the first hex digit is swapped for another ('a' becomes 'b',
        // anything else becomes 'a'), so the hash always differs.
        TestApp.Answer wrongHash = initModel(model, sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'));
        assertEquals("-1", missing.code);
        assertTrue(missing.message.contains("model file not found"));
        assertEquals("-1", wrongHash.code);
        assertTrue(wrongHash.message.contains("sha256 mismatch"));
        // After the two refused loads, recognition still finds the face box, given as left, top,
        // right, bottom.
        assertArrayEquals(new int[]{100, 60, 220, 200}, (int[]) recognize(face, 0.7f).get("bbox"));
    }

    @Test
    public void addFaceFeatureRegistersAGivenEmbeddingOrTheImagesFace() throws Exception {
        // An empty hash is passed, and the rest of this test relies on the model loading with it.
        initModel(model, "");
        String face = image("face.png", Color.RED, new Rect(100, 60, 220, 200));
        TestApp.Answer embedded = addFaceFeature(face, "");
        // With no embedding given, one is computed from the image; it decodes to 3 values, the
        // output size written into the model file.
        assertEquals(3, EmbeddingCodec.decode((String) embedded.value).length);
        // The face registered from this same image is found at distance 0.
        assertEquals(0.0, (Double) recognize(face, 0.7f).get("distance"), 1e-5);

        faceId.resetFaceFeature();
        // When an embedding is given, the path is not read: the embedding is registered as it is
        // and handed back unchanged.
        assertEquals(embedded.value, addFaceFeature("ignored", (String) embedded.value).value);
        Map<String, Object> again = recognize(face, 0.7f);
        assertEquals(0.0, (Double) again.get("distance"), 1e-5);
        // Recognition also answers the image's own embedding, here equal to the registered one.
        assertEquals(embedded.value, again.get("embedding"));

        TestApp.Answer unreadable = addFaceFeature(folder.newFile("empty.png").getPath(), "");
        TestApp.Answer noFace = addFaceFeature(image("plain.png", 0, null), "");
        // An empty file cannot be decoded and a black image has no face; both reject with code -1.
        assertEquals("-1", unreadable.code);
        assertEquals("-1", noFace.code);
    }

    @Test
    public void recognizeMeasuresTheDistanceToTheNearestRegisteredFace() throws Exception {
        initModel(model, "");
        String face = image("face.png", Color.RED, new Rect(100, 60, 220, 200));
        String moved = image("moved.png", Color.RED, new Rect(20, 30, 150, 190));
        String other = image("other.png", Color.BLUE, new Rect(100, 60, 220, 200));
        addFaceFeature(face, "");

        // Threshold 0.3 splits them: the moved red box stays under 0.1, and the blue one lies
        // above 0.3.
        Map<String, Object> same = recognize(moved, 0.3f), different = recognize(other, 0.3f);
        // Prints both distances so the margin to the threshold shows in the test output.
        System.out.println("distances: same face " + same.get("distance") + ", different face " + different.get("distance"));
        // The box follows the face to its new place.
        assertArrayEquals(new int[]{20, 30, 150, 190}, (int[]) same.get("bbox"));
        assertTrue((Double) same.get("distance") < 0.1);
        assertEquals(true, same.get("result"));
        assertTrue((Double) different.get("distance") > 0.3);
        assertEquals(false, different.get("result"));

        Map<String, Object> noFace = recognize(image("plain.png", 0, null), 0.3f);
        // No face gives no box, no match and distance -1.0, the same value as before a model is
        // loaded.
        assertNull(noFace.get("bbox"));
        assertEquals(false, noFace.get("result"));
        assertEquals(-1.0, noFace.get("distance"));
        TestApp.Answer unreadable = new TestApp.Answer();
        // Not awaited: an unreadable path is rejected before the call returns.
        faceId.recognize(folder.getRoot() + "/none.png", 0.3f, unreadable);
        assertEquals("-1", unreadable.code);
    }

    @Test
    public void thresholdSetsTheMatchedFlagStrictlyBelowItAndResetForgetsFaces() throws Exception {
        initModel(model, "");
        String face = image("face.png", Color.RED, new Rect(100, 60, 220, 200));
        addFaceFeature(face, "");
        Bitmap bitmap = BitmapFactory.decodeFile(face);
        Recognition[] result = new Recognition[2];
        // Threshold 0 against distance 0: a match needs a distance strictly below the threshold,
        // so 0 is no match, while 0.01 below is one.
        faceId.setThreshold(0f);
        // Calls the recognizer directly; its second callback receives the Recognition later, so
        // the slot is awaited.
        FaceRecognizer.getInstance().recognizeImage(bitmap, r -> { }, r -> result[0] = r);
        TestApp.await(() -> result[0] != null);
        assertEquals(0.0, result[0].getDistance(), 0);
        assertFalse(result[0].isMatched());
        faceId.setThreshold(0.01f);
        FaceRecognizer.getInstance().recognizeImage(bitmap, r -> { }, r -> result[1] = r);
        TestApp.await(() -> result[1] != null);
        assertTrue(result[1].isMatched());

        faceId.resetFaceFeature();
        // With a model and a face but no registered faces, distance is 9999.0, not the -1.0 used
        // when no face is found.
        assertEquals(9999.0, recognize(face, 0.7f).get("distance"));
    }

    @Test
    public void matchEmbeddingTakesTheSmallestDistanceOverNonEmptyRefs() {
        String query = EmbeddingCodec.encode(new float[]{1, 0}), near = EmbeddingCodec.encode(new float[]{0.6f, 0.8f});
        String far = EmbeddingCodec.encode(new float[]{0, 1});
        TestApp.Answer match = new TestApp.Answer(), none = new TestApp.Answer(), empty = new TestApp.Answer(), bad = new TestApp.Answer();
        // The empty reference in the middle is skipped, and the smallest distance among the rest
        // is answered.
        faceId.matchEmbedding(query, Arguments.fromJavaArgs(new Object[]{far, "", near}), 0.9f, match);
        // Query (1, 0) against near (0.6, 0.8) gives sqrt(0.4² + 0.8²) = sqrt(0.8) ≈ 0.894, below
        // 0.9, so it matches; far (0, 1) is sqrt(2) ≈ 1.414.
        assertEquals(Math.sqrt(0.16 + 0.64), (Double) match.map().get("distance"), 1e-6);
        assertEquals(true, match.map().get("result"));

        faceId.matchEmbedding(query, Arguments.fromJavaArgs(new Object[]{""}), 0.9f, none);
        // With only empty references the answer is the 9999.0 value and no match, not a rejection.
        assertEquals(Map.of("distance", 9999.0, "result", false), none.map());
        faceId.matchEmbedding("", Arguments.fromJavaArgs(new Object[]{near}), 0.9f, empty);
        faceId.matchEmbedding(query, Arguments.fromJavaArgs(new Object[]{"not base64!"}), 0.9f, bad);
        // An empty query and a reference that cannot be decoded are both rejected with code -1.
        assertEquals("-1", empty.code);
        assertEquals("-1", bad.code);
    }
}
