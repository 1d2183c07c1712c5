/*
 * Bridges the shared FaceRecognizer singleton to JavaScript. initModel hands it the model file,
 * checksum and input normalisation, and recognize and addFaceFeature then run decoded image files
 * through it. Embeddings travel to and from JavaScript as strings encoded with EmbeddingCodec.
 * State set through the singleton, such as the threshold and registered embeddings, persists
 * across calls until resetFaceFeature clears the registrations. matchEmbedding instead compares a
 * query string against the reference strings passed in, using a DistanceTask.
 */
package com.callania.faceid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import codec.EmbeddingCodec;

import app.face.DistanceTask;
import app.face.FaceRecognizer;
import app.face.Recognition;
import app.face.RecognizerUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceIdModule extends ReactContextBaseJavaModule {
    public FaceIdModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "FaceId";
    }

    @ReactMethod
    public void initModel(String modelFile, String sha256, int inputSize, float mean, float std, Promise promise) {
        // Any exception thrown while loading becomes a rejection with code -1 that carries its
        // message.
        FaceRecognizer recognizer = FaceRecognizer.getInstance();
        try {
            recognizer.loadModel(modelFile, sha256, inputSize, mean, std);
            promise.resolve(true);
        }
        catch (Exception e) {
            promise.reject("-1", "cannot load face model: " + e.getMessage());
        }
    }

    @ReactMethod
    public void recognize(String imageFile, float distanceThreshold, Promise promise) {
        // Rejects before any recognizer work when the path does not exist or the file cannot be
        // decoded.
        Bitmap bitmap = loadImage(imageFile);
        if (bitmap == null) {
            WritableMap writableMap = Arguments.createMap();
            promise.reject("-1", "cannot load image to recognize: " + imageFile, writableMap);
            return;
        }
        FaceRecognizer recognizer = FaceRecognizer.getInstance();
        // The first callback is an empty handler, so only the second one settles the promise.
        recognizer.recognizeImage(bitmap, result -> {
        }, result -> {
            Map<String, Object> resultMap = new HashMap<>();
            String embedding = "";
            if (result != null) {
                resultMap.put("bbox", RecognizerUtils.rectToArray(result.getLocation()));
                // A match uses distance <= threshold, so equality counts: with a threshold of 0.8,
                // a distance of 0.8 gives true and 0.81 gives false.
                resultMap.put("result", result.getDistance() <= distanceThreshold);
                resultMap.put("distance", result.getDistance());
                if (result.getEmbedding() != null)
                    embedding = EmbeddingCodec.encode(result.getEmbedding());
            }
            else {
                // With no result the map keeps the same keys, using a null bbox, false and a
                // distance of -1, so callers can spot this case by the negative distance.
                resultMap.put("bbox", null);
                resultMap.put("result", false);
                resultMap.put("distance", -1.0f);
            }
            // Stays an empty string when there is no result or the result carries no embedding.
            resultMap.put("embedding", embedding);
            WritableMap writableMap = Arguments.makeNativeMap(resultMap);
            promise.resolve(writableMap);
        });
    }

    @ReactMethod
    public void addFaceFeature(String imageFile, String encodedEmbedding, Promise promise) {
        FaceRecognizer recognizer = FaceRecognizer.getInstance();
        // A non-empty encoded embedding skips image processing: it is registered as given and
        // echoed back, and imageFile is ignored.
        if (!encodedEmbedding.isEmpty()) {
            recognizer.registerEmbeddingString(encodedEmbedding);
            promise.resolve(encodedEmbedding);
        }
        else {
            Bitmap bitmap = loadImage(imageFile);
            WritableMap writableMap = Arguments.createMap();
            if (bitmap != null) {
                // The computed embedding is registered and returned in encoded form, so callers
                // can store it and later pass it back as encodedEmbedding.
                recognizer.embedImage(bitmap, embedding -> {
                    if (embedding != null) {
                        recognizer.registerEmbedding(embedding);
                        promise.resolve(EmbeddingCodec.encode(embedding));
                    }
                    else {
                        promise.reject("-1", "embedding is null", writableMap);
                    }
                });
            }
            else {
                promise.reject("-1", "cannot load bitmap file", writableMap);
            }
        }
    }

    @ReactMethod
    public void setThreshold(float threshold) {
        // Sets the recognizer-wide threshold, while recognize and matchEmbedding use their own
        // threshold argument for the true or false result.
        FaceRecognizer.getInstance().setDistanceThreshold(threshold);
    }

    @ReactMethod
    public void resetFaceFeature() {
        FaceRecognizer.getInstance().clearRegistered();
    }

    @ReactMethod
    public void matchEmbedding(String queryEmbedding, ReadableArray refEmbeddings, float threshold, Promise promise) {
        try {
            if (queryEmbedding == null || queryEmbedding.isEmpty()) {
                promise.reject("-1", "empty query embedding", Arguments.createMap());
                return;
            }
            float[] query = EmbeddingCodec.decode(queryEmbedding);
            List<Object> refs = new ArrayList<>();
            for (int i = 0; i < refEmbeddings.size(); i++) {
                String embStr = refEmbeddings.getString(i);
                // Null or empty reference strings are skipped rather than failing, so refs can be
                // shorter than refEmbeddings.
                if (embStr != null && !embStr.isEmpty()) {
                    refs.add(EmbeddingCodec.decode(embStr));
                }
            }

            // Sử dụng DistanceTask để tìm khoảng cách nhỏ nhất
            Recognition tempResult = new Recognition(query, null, 9999f); // Tạo một đối tượng Recognition tạm thời
            // The placeholder is built with 9999 as its distance argument, and the returned
            // distance is then tested with the same <= rule as recognize.
            DistanceTask distanceTask = new DistanceTask(tempResult, refs);
            Recognition result = distanceTask.call();
            float minDist = result.getDistance();
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("result", minDist <= threshold);
            resultMap.put("distance", minDist);
            promise.resolve(Arguments.makeNativeMap(resultMap));
        } catch (Exception e) {
            // Decoding errors and any exception from the distance computation are all reported as
            // one -1 rejection with the message.
            promise.reject("-1", "matchEmbedding failed: " + e.getMessage(), Arguments.createMap());
        }
    }

    private Bitmap loadImage(String pathName) {
        Bitmap bitmap;
        File file = new File(pathName);

        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks BitmapFactory for a modifiable bitmap; decodeFile returns null for content it
            // cannot decode, which callers turn into a rejection.
            options.inMutable = true;
            String filePath = file.getAbsolutePath();
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        else {
            bitmap = null;
        }
        return bitmap;
    }
}
