/*
 * Mutable value passed along the recognition pipeline. It holds an embedding, the detection box,
 * an optional raw frame, the distance to the nearest registered embedding, and whether that
 * distance passed the threshold.
 */
package app.face;

import android.graphics.Rect;

public class Recognition {

    private float[] embedding;
    private Rect location;
    private byte[] imageBytes;
    /**
     * Holds -1 or 9999 until a comparison sets it; a lower value means a closer embedding.
     */
    private float distance;
    private boolean matched;

    /**
     * matched always starts false.
     */
    public Recognition(byte[] bytes, final float[] embedding, Rect location, float distance) {
        this.embedding = embedding;
        this.location = location;
        this.distance = distance;
        this.matched = false;
        this.imageBytes = bytes;

    }

    public Recognition(final float[] embedding, Rect location, float distance){
        this.embedding = embedding;
        this.location = location;
        this.distance = distance;
        this.matched = false;
        this.imageBytes = null;
    }

    public Rect getLocation() {
        return location;
    }

    public float getDistance() {
        return distance;
    }

    public float[] getEmbedding() {
        return embedding;
    }

    public byte[] getImageBytes(){
        return this.imageBytes;
    }

    public void setDistance(float d){
        this.distance = d;
    }

    public boolean isMatched(){
        return this.matched;
    }

    public void setMatched(boolean b){
        this.matched = b;
    }

    @Override
    public String toString() {
        // Gives the location's text, or "null", then a space and the distance, for example "null
        // 9999.0".
        String resultString = "";

            if (location != null) {
                resultString += location.toString() + " ";
            } else {
                resultString += "null ";
            }

            resultString += Float.toString(distance);


        return resultString;
    }
}
