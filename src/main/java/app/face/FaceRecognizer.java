/*
 * Singleton that holds one TFLite interpreter, the settings for feeding it, and a list of
 * registered embeddings, and chains asynchronous Tasks to detect, embed and compare faces.
 * loadModel must run first: until it sets modelLoaded, each entry point calls one of its listeners
 * with null at once. Otherwise the image goes to the detector's Q call, the largest box is kept
 * and an EmbeddingTask is built. For recognition, a DistanceTask against registered follows, and
 * the result is marked matched when its distance is below distanceThreshold. The shared processing
 * flag lets only one request run at a time.
 */
package app.face;

import android.graphics.Bitmap;

import codec.EmbeddingCodec;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;

public class FaceRecognizer {
    private boolean modelLoaded = false;
    private Interpreter interpreter;
    private GpuDelegate gpuDelegate;
    /**
     * These are defaults only. loadModel replaces inputSize, mean and std with its arguments, and
     * replaces outputSize with the last dimension of the model's first output tensor.
     */
    private int inputSize = 112;
    private float mean = 0.0f;
    private float std = 1.0f;
    private int outputSize = 512;
    /**
     * DistanceTask casts every entry to float[] and reads outputSize values from it, so each entry
     * must be an array at least that long.
     */
    private List<Object> registered = new ArrayList<>();
    /**
     * The detector is built once, from the RecognizerUtils options, when the single instance is
     * created.
     */
    private n8.d_2 detector = n8.c_2.a(RecognizerUtils.buildDetectorOptions());

    /**
     * Set when a request starts and cleared in that request's final completion listener; while it
     * is set, new requests are turned away with null.
     */
    private boolean processing = false;
    /**
     * Only distances strictly below this value count as a match. With 0.7, a distance of 0.69
     * matches and 0.7 does not.
     */
    private float distanceThreshold = 0.7f;

    private static FaceRecognizer instance;

    private FaceRecognizer(){

    }

    /**
     * With no box there is nothing to embed, so an already completed null task is returned;
     * otherwise the EmbeddingTask runs through Tasks.call.
     */
    private Task<Recognition> recognizeAligned(final Bitmap src, final n8.a_2 face) {

        Task<Recognition> task;
        if (face == null) {
            task = Tasks.forResult(null);
        } else {
            final EmbeddingTask taskProcess = new EmbeddingTask(src, face, interpreter, inputSize, mean, std, outputSize);
            task = Tasks.call(taskProcess);
        }

        return task;

    }

    /**
     * Unlike the Bitmap variant, a missing box yields a Recognition that keeps the raw bytes, has
     * no embedding and has distance 9999. The later steps therefore still have an object to
     * report.
     */
    private Task<Recognition> recognizeAlignedBytes(final byte[] src, final n8.a_2 face) {

        Task<Recognition> task;
        if (face == null) {
            task = Tasks.forResult(new Recognition(src, null, null, 9999.0f));
        } else {
            final EmbeddingTask taskProcess = new EmbeddingTask(src, face, interpreter, inputSize, mean, std, outputSize);
            task = Tasks.call(taskProcess);
        }

        return task;

    }

    /**
     * Same shape as recognizeAligned, used by embedImage, where only the embedding is handed out
     * and no distance step follows.
     */
    private Task<Recognition> embedAligned(final Bitmap src, final n8.a_2 face) {

        Task<Recognition> task;
        if (face == null) {
            task = Tasks.forResult(null);
        } else {
            final EmbeddingTask taskProcess = new EmbeddingTask(src, face, interpreter, inputSize, mean, std, outputSize);
            task = Tasks.call(taskProcess);
        }

        return task;

    }

    /**
     * The task receives the live registered list, not a copy, so it measures whatever entries are
     * present when it runs.
     */
    private Task<Recognition> findNearest(Recognition r){

            DistanceTask t = new DistanceTask(r, this.registered);

            return Tasks.call(t);
    }

    /**
     * Creates the instance on first use and returns that same instance on every later call.
     */
    public static FaceRecognizer getInstance(){
        if(FaceRecognizer.instance == null){
            FaceRecognizer.instance = new FaceRecognizer();
        }
        return FaceRecognizer.instance;
    }

    /**
     * Maps the whole file read-only; the interpreter reads the model straight from this mapping,
     * which stays valid after the stream and its channel are closed.
     */
    private MappedByteBuffer mapModelFile(File f)throws IOException{
        try (FileInputStream inputStream = new FileInputStream(f)) {
            FileChannel fileChannel = inputStream.getChannel();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, f.length());
        }
    }

    /**
     * Streams the file in 8 KB chunks, so memory use does not grow with model size. The digest is
     * returned as lowercase hex, two characters per byte, 64 in all.
     */
    private String computeSha256(File file) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // try-with-resources ensures stream is closed
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Stores whatever EmbeddingCodec.decode returns; DistanceTask later casts it to float[].
     */
    public void registerEmbeddingString(String s){
        this.registered.add(EmbeddingCodec.decode(s));
    }

    public void registerEmbedding(float[] e){
        this.registered.add(e);
    }

    /**
     * detectionResult learns the chosen box, or null, before embedding starts. recognitionResult
     * is called once, with null when the recognizer is busy or unloaded, when no face is found, or
     * when any step fails.
     */
    public void recognizeImage(final Bitmap src, final OnSuccessListener<n8.a_2> detectionResult, final OnSuccessListener<Recognition> recognitionResult) {

        if(this.processing || !this.modelLoaded) {

            recognitionResult.onSuccess(null);

        } else {

            // The flag is claimed before any asynchronous work starts, so a second call made in
            // the meantime takes the busy branch.
            this.processing = true;
            // wrap the bitmap as detector input
            InputImage timage  = InputImage.fromBitmap(src, 0);

            // find faces and generate embedding
            Task<Recognition> task = this.detector.Q(timage)
                    .continueWithTask(new Continuation<List<n8.a_2>, Task<Recognition>>() {
                        @Override
                        public Task<Recognition> then(Task<List<n8.a_2>> task){

                            n8.a_2 croppingRect = null;

                            if (task.isSuccessful()) {

                                List<n8.a_2> faces = task.getResult();
                                // The face is chosen by box area; an empty list gives null, which
                                // flows on as no face.
                                croppingRect = ImageUtils.largestFace(faces);

                                if (croppingRect != null) {
                                    detectionResult.onSuccess(croppingRect);
                                } else {
                                    // no face detected, still return null
                                    detectionResult.onSuccess(null);
                                }

                            } else {
                                // no face detected, still return null
                                detectionResult.onSuccess(null);
                            }

                            // A null box becomes a completed null task, which the next step treats
                            // as no face.
                            return recognizeAligned(src, croppingRect);
                        }
                    })
                    .continueWithTask(new Continuation<Recognition, Task<Recognition>>() {

                        @Override
                        public Task<Recognition> then(Task<Recognition> task){

                            if (task.isSuccessful()) {
                                Recognition r = task.getResult();
                                // Only a result that carries an embedding is compared; anything
                                // else ends the chain with null.
                                if(r != null && r.getEmbedding() != null){
                                    return findNearest(r);
                                } else {
                                    // probably no face in image. Move on.
                                    return Tasks.forResult(null);
                                }

                            } else {

                                // not sure what to return here, but apparently task failed
                                return Tasks.forResult(null);

                            }

                        }

                    });

            // set the final callback
            task.addOnCompleteListener(new OnCompleteListener<Recognition>() {
                @Override
                public void onComplete(Task<Recognition> task){

                    // The flag is cleared before the listener runs, so the listener may start the
                    // next request straight away.
                    processing = false;

                    if (task.isSuccessful()){
                        Recognition result = task.getResult();
                        if(result != null){
                            // For example, with threshold 0.7 a nearest distance of 0.45 sets
                            // matched to true. With nothing registered, the distance stays 9999
                            // and never matches.
                            result.setMatched((result.getDistance() < distanceThreshold));
                        }
                        recognitionResult.onSuccess(result);
                    } else {
                        recognitionResult.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * src must be NV21 data of 640 by 480, the size that both the detector input and EmbeddingTask
     * assume. When busy or unloaded, only detectionResult is called, with null. Otherwise the
     * Recognition passed on carries src even when no face is found.
     */
    public void recognizeBytes(final byte[] src, final OnSuccessListener<n8.a_2> detectionResult, final OnSuccessListener<Recognition> recognitionResult){

        if(this.processing || !this.modelLoaded){

            detectionResult.onSuccess(null);

        } else {
            
            this.processing = true;

            // The bytes are wrapped, not converted; EmbeddingTask decodes the same bytes to a
            // Bitmap a second time.
            InputImage timage = ImageUtils.convertToTensorImage(src, 640, 480);

            Task<Recognition> task = this.detector.Q(timage)
                    .continueWithTask(new Continuation<List<n8.a_2>, Task<Recognition>>() {
                        @Override
                        public Task<Recognition> then(Task<List<n8.a_2>> task){

                            n8.a_2 croppingRect = null;

                            if (task.isSuccessful()) {

                                List<n8.a_2> faces = task.getResult();
                                croppingRect = ImageUtils.largestFace(faces);

                                if (croppingRect != null) {
                                    detectionResult.onSuccess(croppingRect);
                                } else {
                                    // no face detected, still return null
                                    detectionResult.onSuccess(null);
                                }

                            } else {
                                // no face detected, still return null
                                detectionResult.onSuccess(null);
                            }

                            return recognizeAlignedBytes(src, croppingRect);
                        }
                    })
                    .continueWithTask(new Continuation<Recognition, Task<Recognition>>() {

                        @Override
                        public Task<Recognition> then(Task<Recognition> task){

                            if (task.isSuccessful()) {
                                Recognition recResult = task.getResult();
                                // A no-face result has a null embedding, so it skips comparison
                                // and keeps its distance of 9999.
                                if (recResult.getEmbedding() != null) {
                                    return findNearest(recResult);
                                } else {
                                    return Tasks.forResult(recResult);
                                }

                            } else {

                                // not sure what to return here, but apparently task failed
                                return null;

                            }

                        }

                    });

            task.addOnCompleteListener(new OnCompleteListener<Recognition>() {
                @Override
                public void onComplete(Task<Recognition> task){

                    processing = false;

                    if (task.isSuccessful()){
                        Recognition result = task.getResult();
                        result.setMatched((result.getDistance() < distanceThreshold));
                        recognitionResult.onSuccess(result);
                    } else {
                        recognitionResult.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * Produces the embedding of the largest face without comparing it. embeddingResult receives
     * the float array, or null when busy, unloaded, given no face, or on failure. The chosen box
     * is not reported to anyone.
     */
    public void embedImage(final Bitmap src, final OnSuccessListener<float[]> embeddingResult){

        if(this.processing || !this.modelLoaded){

            embeddingResult.onSuccess(null);

        } else {

            this.processing = true;

            // wrap the bitmap as detector input
            InputImage timage  = InputImage.fromBitmap(src, 0);

            // find faces and generate embedding
            Task<Recognition> task = this.detector.Q(timage)
                    .continueWithTask(new Continuation<List<n8.a_2>, Task<Recognition>>() {
                        @Override
                        public Task<Recognition> then(Task<List<n8.a_2>> task){

                            n8.a_2 croppingRect = null;

                            if (task.isSuccessful()) {

                                List<n8.a_2> faces = task.getResult();
                                // A failed detection leaves the box null, which embedAligned turns
                                // into a null result.
                                croppingRect = ImageUtils.largestFace(faces);

                            }

                            return embedAligned(src, croppingRect);
                        }
                    });

            // set the final callback
            task.addOnCompleteListener(new OnCompleteListener<Recognition>() {
                @Override
                public void onComplete(Task<Recognition> task){

                    processing = false;

                    if (task.isSuccessful()){
                        Recognition result = task.getResult();
                        if(result != null){
                            embeddingResult.onSuccess(result.getEmbedding());
                        } else {
                            embeddingResult.onSuccess(null);
                        }
                    } else {
                        embeddingResult.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * Order matters here. The file is checked and optionally hashed before it is mapped, and the
     * new interpreter is installed before the old one is closed. The sizes and normalisation
     * values are set before modelLoaded. A null or empty sha256 skips the check, and a missing
     * file or a mismatch throws IOException with the current model left in place.
     */
    public void loadModel(String path, String sha256, int iSize, float mn, float st) throws IOException, NoSuchAlgorithmException{
        final File modelFile = new File(path);

        if(!modelFile.exists()) {
            throw new IOException("model file not found: " + path);
        }

        // if a sha256 is provided, verify integrity before loading into memory
        if(sha256 != null && !sha256.isEmpty()){
            final String got = this.computeSha256(modelFile);
            // The comparison ignores case, so an upper-case expected digest matches the lowercase
            // hex that computeSha256 produces.
            if(!got.equalsIgnoreCase(sha256)){
                throw new IOException("model sha256 mismatch: expected " + sha256 + " got " + got);
            }
        }

        final MappedByteBuffer mbb = mapModelFile(modelFile);

        Interpreter.Options options = new Interpreter.Options();
        final CompatibilityList cl = new CompatibilityList();
        GpuDelegate delegate = null;
        // The GPU delegate is used only when the device reports support for it; otherwise the CPU
        // runs the model with four threads.
        if(cl.isDelegateSupportedOnThisDevice()){
            delegate = new GpuDelegate();
            options.addDelegate(delegate);
        } else {
            options.setNumThreads(4);
        }

        final Interpreter previous = this.interpreter;
        // EmbeddingTasks that already captured the old interpreter keep using it; only tasks built
        // after this line get the new one.
        this.interpreter = new Interpreter(mbb, options);

        // The replaced interpreter is closed once a run on it ends (EmbeddingTask locks it), then
        // its delegate.
        if(previous != null){
            synchronized (previous) {
                previous.close();
            }
        }
        // The previous delegate is closed only after its interpreter has been closed, and the new
        // delegate is kept for the next reload.
        if(this.gpuDelegate != null){
            this.gpuDelegate.close();
        }
        this.gpuDelegate = delegate;

        int[] shape = interpreter.getOutputTensor(0).shape();
        // The embedding length follows the model; for example, an output shape of [1, 128] gives
        // an outputSize of 128.
        this.outputSize = shape[shape.length-1];

        this.inputSize = iSize;
        this.mean = mn;
        this.std = st;

        // Set last, so a request sees a loaded model only after every setting above is in place.
        this.modelLoaded = true;
    }

    public void clearRegistered(){
        // The list is emptied in place, so comparisons yield 9999 until something is registered
        // again.
        this.registered.clear();
    }

    /**
     * The threshold is read when each request completes, so a change also applies to requests
     * already in flight.
     */
    public void setDistanceThreshold(float threshold){
        this.distanceThreshold = threshold;
    }

}
