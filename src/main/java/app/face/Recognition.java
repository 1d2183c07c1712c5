package app.face;

import android.graphics.Rect;

public class Recognition {

    private float[] location;
    private Rect distance;
    private byte[] imageBytes;
    private float embedding;
    private boolean matched;

    /**
     * Arguments land by position: the float[] is what getEmbedding returns, the Rect is what
     * getLocation returns, and d is what getDistance returns. matched always starts false.
     */
    public Recognition(byte[] bytes, final float[] location, Rect distance, float d) {
        this.location = location;
        this.distance = distance;
        this.embedding = d;
        this.matched = false;
        this.imageBytes = bytes;

    }

    public Recognition(final float[] location, Rect distance, float d){
        this.location = location;
        this.distance = distance;
        this.embedding = d;
        this.matched = false;
        this.imageBytes = null;
    }

    public Rect getLocation() {
        return distance;
    }

    public float getDistance() {
        return embedding;
    }

    public float[] getEmbedding() {
        return location;
    }

    public byte[] getImageBytes(){
        return this.imageBytes;
    }

    /**
     * EmbeddingTask passes -1 here; DistanceTask later sets the nearest distance.
     */
    public void setDistance(float d){
        this.embedding = d;
    }

    public boolean isMatched(){
        return this.matched;
    }

    public void setMatched(boolean b){
        this.matched = b;
    }

    @Override
    public String toString() {
        String resultString = "";

            if (distance != null) {
                resultString += distance.toString() + " ";
            } else {
                resultString += "null ";
            }

            resultString += Float.toString(embedding);


        return resultString;
    }
}
