/*
 * Declares the storage contract for Transition records. It covers saving, deleting by entity, ID,
 * ID array or task, listing and counting, and fetching finished transitions grouped into send
 * packages. Those packages come back as maps from a package index to that package's transitions.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;

import java.util.HashMap;
import java.util.List;

public interface TransitionRepository extends BaseRepository {
    public long save(Transition entity);

    public void delete(Transition transition);

    public void delete(long id);

    public void delete(long[] id);

    public List<Transition> retrieveAllTransitions();

    public HashMap<Integer, List<Transition>> retrieveAllTransitionsTaskCompleted();

    public HashMap<Integer, List<Transition>> retrieveAllTransitionsToSendMaxSize();

    public List<Transition> retrieveAllTransitionsByTask(final int taskNumber);

    public int retrieveNumberSendTransitions();

    public int retrieveNumberOfPhotos();

    public List<Transition> findTransitionsByStepAndTaskNumber(Task task);

    public void deleteByTask(int taskNumber);

    public void deleteTransitionsDerivedByMobileScript();
}
