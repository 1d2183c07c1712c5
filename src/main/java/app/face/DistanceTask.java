/*
 * Computes, for one recognition result, the Euclidean distance to its closest stored embedding,
 * writes that distance back into the result and returns the same object from call. The embedding
 * list is only read, and an empty list leaves the distance at 9999.
 */
package app.face;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

public class DistanceTask implements Callable<Recognition> {
    private Recognition result;
    private List<Object> embeddings;
    private float minDistance(){

        // find the nearest face from the registered DB
        float[] r = this.result.getEmbedding();
        float minDistance = 9999.0f;

        float distance;
        ListIterator<Object> it = embeddings.listIterator();

        while(it.hasNext()){
            float[] e = (float[]) it.next();
            float d = 0.0f;
            // The loop runs over r's length, so every stored array needs at least that many
            // entries. For example, r = (0.6, 0.8) and e = (1, 0) give sqrt(0.16 + 0.64), about
            // 0.894.
            for (int i = 0; i < r.length; i++) {
                d += (r[i] - e[i]) * (r[i] - e[i]);
            }
            distance = (float) Math.sqrt(d);

            if(distance < minDistance){
                minDistance = distance;
            }
        }
        return minDistance;
    }

    public DistanceTask(Recognition result, List<Object> embeddings){
        this.result = result;
        this.embeddings = embeddings;
    }

    @Override
    public Recognition call(){
        // find the nearest face from the registered DB
        float distance = this.minDistance();

        this.result.setDistance(distance);
        return this.result;
    }
}
