/*
 * Declares storing transition photos, finding one by transition id, and clearing them all.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.TransitionPhoto;

public interface TransitionPhotoRepository {

    public long save(TransitionPhoto transitionPhoto);

    public TransitionPhoto getPhotoByTransition(int transitionId);

    public void deleteAll();
}
