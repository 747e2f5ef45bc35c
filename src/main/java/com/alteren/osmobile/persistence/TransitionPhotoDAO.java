/*
 * Reads TransitionPhoto records through the BaseDAOOS base class, held as one lazily created
 * shared instance, and looks up a photo by its transition ID.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.TransitionPhoto;

import java.util.List;

public class TransitionPhotoDAO extends BaseDAOOS<TransitionPhoto> implements TransitionPhotoRepository {

    private static volatile TransitionPhotoDAO instance = null;

    private TransitionPhotoDAO(Context ctx){
        super(ctx);
    }

    public static TransitionPhotoDAO getInstance(Context ctx) {
        if(instance == null) {
            instance = new TransitionPhotoDAO(ctx);
        }
        return instance;
    }


    @Override
    public TransitionPhoto getPhotoByTransition(int numberTransition) {

        String where = "transitionID = ?";
        String[] whereArgs = new String[] { String.valueOf(numberTransition) };

        // If several rows share the transition ID, only the first one returned is used. If none
        // match, the method returns null, so callers must check for null.
        List<TransitionPhoto> allPhotos = getElements(where, whereArgs);

        if(allPhotos.isEmpty()) {
            return null;
        }
        return allPhotos.get(0);
    }

    @Override
    public Class<TransitionPhoto> getEntityClass() {
        return TransitionPhoto.class;
    }
}
