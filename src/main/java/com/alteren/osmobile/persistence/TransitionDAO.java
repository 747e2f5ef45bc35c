/*
 * Stores Transition records in the database through the BaseDAOOS base class, as one shared
 * instance. generateContentValues and cursorToEntitie map fields to columns, and they must agree
 * on column names and on the byte serialization of the two maps. Finished transitions, those with
 * finishDate above zero, are read, sorted and split by getPackageTransitions into numbered
 * packages. Each package is capped at the configured maximum count and holds at most one photo.
 * The completed-task variant first asks the task repository which tasks are complete and limits
 * the query to those task numbers.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.ReflectionException;
import com.lvc.database.util.DataSerializerByte;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TransitionDAO extends BaseDAOOS<Transition> implements TransitionRepository {

    /**
     * Created lazily by getInstance with the first Context it receives; later calls return the
     * same object and ignore their Context.
     */
    private static volatile TransitionDAO instance = null;

    private TransitionDAO(Context ctx){
        super(ctx);
    }

    public static TransitionDAO getInstance(Context ctx) {
        if(instance == null) {
            instance = new TransitionDAO(ctx);
        }
        return instance;
    }

    @Override
    public Class<Transition> getEntityClass() {
        return Transition.class;
    }

    @Override
    public int retrieveNumberOfPhotos() {
        // generateContentValues stores the photo flag as a boolean, which SQLite keeps as 1 or 0,
        // so matching "1" counts transitions flagged as having a photo.
        String whereClause = "photo = ?";
        String[] whereArgs = new String[] {"1"};
        return count(whereClause, whereArgs);
    }

    @Override
    public void delete(Transition model) {
        super.delete(model);
    }

    @Override
    public void deleteByTask(int taskNumber){
        // Reads the task's transitions first, then deletes them by ID through the inherited
        // deleteByIds; a task with no transitions yields an empty ID array.
        List<Transition> transitions = retrieveAllTransitionsByTask(taskNumber);
        long[] transitionIds = generateTransitionIds(transitions);
        deleteByIds(transitionIds);
    }

    /**
     * Copies each transition's ID into an array in list order, e.g. transitions with IDs 4 and 9
     * give {4, 9}.
     */
    private long[] generateTransitionIds(List<Transition> transitions) {
        long[] ids = new long[transitions.size()];
        for(int count = 0; count < transitions.size(); count++){
            Transition transition = transitions.get(count);
            ids[count] = transition.getId();
        }
        return ids;
    }

    @Override
    public void delete(long id) {
        // Resolves the ID to an entity through getEntityByID and passes that entity to
        // delete(Transition), which defers to the base class.
        Transition transition = getEntityByID(id);
        delete(transition);
    }

    @Override
    public void delete(long[] ids) {
        // Deletes one ID at a time, so each ID costs one lookup plus one delete.
        for (int i = 0; i < ids.length; i++) {
            long idTransition = ids[i];
            delete(idTransition);
        }
    }

    @Override
    public int retrieveNumberSendTransitions() {
        // Uses the same finishDate > 0 filter as retrieveAllTransitionsToSend, so this count
        // equals the size of the list that retrieveAllTransitionsToSendMaxSize splits into
        // packages.
        String whereClause = "finishDate > ?";
        String[] whereArgs = new String[] {"0"};
        return count(whereClause, whereArgs);
    }

    @Override
    public List<Transition> retrieveAllTransitions() {
        return getElements(null, null, "id");
    }

    @Override
    public List<Transition> retrieveAllTransitionsByTask(int taskNumber) {
        String where = "taskNumber = ?";
        String[] whereArgs = new String[]{String.valueOf(taskNumber)};
        return getElements(where, whereArgs, "id");
    }

    @Override
    public HashMap<Integer, List<Transition>> retrieveAllTransitionsTaskCompleted() {
        // The IN list comes from getInstancesCompleted, so only transitions of tasks that the task
        // repository reports as completed are packaged. With no completed tasks the clause becomes
        // taskNumber in ( ), which selects nothing.
        List<Transition> completedTransitions = getElements("taskNumber in " + getInstancesCompleted(), null, "id");
        return getPackageTransitions(completedTransitions);
    }

    @Override
    public HashMap<Integer, List<Transition>> retrieveAllTransitionsToSendMaxSize() {
        List<Transition> transitions = retrieveAllTransitionsToSend();
        return getPackageTransitions(transitions);
    }

    @Override
    public List<Transition> findTransitionsByStepAndTaskNumber(Task task) {
        // Matches transitions at the task's current step whose finishDate is zero or less, the
        // opposite of the finishDate > 0 rule that the send queries use.
        String whereClause = "stepNumber = ?" +
                            " and " +
                            "taskNumber = ?" +
                            " and " +
                            "finishdate <= ?";
        String[] whereArgs = new String[] {
                                            String.valueOf(task.getActualStepNumber()),
                                            String.valueOf(task.getTaskNumber()),
                                            "0"  };
        return getElements(whereClause, whereArgs, "id");
    }

    @Override
    public void deleteTransitionsDerivedByMobileScript() {
        // Removes every transition recorded under either of Transition's two mobile-script step
        // constants, whatever task it belongs to.
        String where = "stepNumber = ? OR stepNumber = ?";
        String[] whereArgs = new String[]{String.valueOf(Transition.MOBILE_SCRIPT_ID_BYTECODE_DECLARATION),
                String.valueOf(Transition.MOBILE_SCRIPT_ID_EXECUTION_POINT)};
        delete(where, whereArgs);
    }

    /**
     * Builds a parenthesized SQL list of completed task numbers. Tasks 3, 7 and 9 give (3,7,9),
     * and no tasks give ( ). The comma is skipped after the last element.
     */
    private String getInstancesCompleted() {
        List<Task> completedTasks = RepositoryFactory.getInstance().createTaskRepository().retrieveAllTaskCompleted();

        StringBuilder instancesCompleted = new StringBuilder("(");
        int size = completedTasks.size();

        for (int i = 0; i < size; i++) {
            Task task = completedTasks.get(i);
            instancesCompleted.append(task.getTaskNumber());

            if (i != size - 1) {
                instancesCompleted.append(",");
            }
        }

        if (size == 0) {
            instancesCompleted.append(' ');
        }

        return instancesCompleted.append(")").toString();
    }

    /**
     * Read from the stored parameters on every call, so each package built by
     * retrieveTransitionToSend sees the current setting.
     */
    private int getMaxTranstionToSend() {
        ParameterRepository parameterRepository = RepositoryFactory.getInstance().createParameterRepository();
        return parameterRepository.retrieveParameter().getMaxTransitionsToSend();
    }

    private List<Transition> retrieveAllTransitionsToSend() {
        return getElements("finishDate > ?", new String[] {"0"}, "id");

    }

    /**
     * Sorts the given list in place by Transition's natural order, then repeatedly takes the next
     * package from the front and removes it, keying packages 0, 1, 2 and so on. Example with a
     * maximum of 3 and sorted transitions A, B (photo), C (photo), D: the first pass gives [A, B]
     * because C would be a second photo, and the second pass gives [C, D]. The result is {0:[A,B],
     * 1:[C,D]}.
     */
    private HashMap<Integer, List<Transition>> getPackageTransitions(List<Transition> completedTransitions) {
        Collections.sort(completedTransitions);

        int i = 0;
        HashMap<Integer, List<Transition>> packageTransition = new HashMap<Integer, List<Transition>>();

        while (!completedTransitions.isEmpty()) {
            List<Transition> transitionToSend = retrieveTransitionToSend(completedTransitions);
            packageTransition.put(i++, transitionToSend);
            // removeAll drops every element equal to one in the package. The loop ends only once
            // this empties the list, which relies on each call returning at least one transition.
            completedTransitions.removeAll(transitionToSend);
        }

        return packageTransition;
    }

    // Rule 1:  A package holds at most the configured maximum number of transitions
    // per request.
    // Rule 2:  If the transition has a picture, you cannot send more than one
    // transition with a picture
    private List<Transition> retrieveTransitionToSend(List<Transition> completedTransitions) {
        int size = completedTransitions.size();
        // Only the first min(size, maximum) transitions are examined, so a package never holds
        // more than the configured maximum.
        int maxTransitionToSend = getMaxTranstionToSend();

        if (size > maxTransitionToSend) {
            size = maxTransitionToSend;
        }

        int photosCount = 0;
        List<Transition> transitionToSend = new ArrayList<Transition>();

        // photosCount starts at zero, so the first transition examined is added whether or not it
        // has a photo. Whenever the maximum is at least one, each package therefore holds at least
        // one transition.
        for (int i = 0; i < size; i++) {
            Transition transition = completedTransitions.get(i);
            if (transition.hasPhoto()) {
                if (photosCount < 1) {
                    // Has a photo, Add transition
                    transitionToSend.add(transition);
                    photosCount = photosCount + 1;
                } else {
                    // A second photo, stop here
                    return transitionToSend;
                }
            } else {
                // Doesn't have a photo, Add transition
                transitionToSend.add(transition);
            }
        }

        return transitionToSend;
    }

    @Override
    public ContentValues generateContentValues(Transition entitie, boolean ignorePrimaryKey) throws ReflectionException {
        ContentValues values = new ContentValues();

        // id is written only when ignorePrimaryKey is false. The two maps are stored as
        // DataSerializerByte blobs and the photo flag as a boolean, which cursorToEntitie reads
        // back as an integer above zero.
        if (!ignorePrimaryKey) {
            values.put("id", entitie.getId());
        }
        values.put("taskNumber", entitie.getTaskNumber());
        values.put("stepNumber", entitie.getStepNumber());
        values.put("nextStepNumber", entitie.getNextStepNumber());
        values.put("taskDescription", entitie.getTaskDescription());
        values.put("enableDate", entitie.getEnableDate());
        values.put("finishDate", entitie.getFinishDate());
        values.put("variables", DataSerializerByte.toByte(entitie.getVariables()));
        values.put("informations", DataSerializerByte.toByte(entitie.getInformations()));
        values.put("typeTransition", entitie.getTypeTransition());
        values.put("authenticateCode", entitie.getAuthenticateCode());
        values.put("photo", entitie.hasPhoto());
        values.put("photoData", entitie.getPhotoData());
        return values;
    }

    @Override
    public Transition cursorToEntitie(Cursor cursor) throws InstantiationException, IllegalAccessException, ReflectionException {

        // Looks up every column index by name before reading, so the mapping does not depend on
        // column order in the query.
        int columnIndexOfId = cursor.getColumnIndex("id");
        int columnIndexOfTaskNumber = cursor.getColumnIndex("taskNumber");
        int columnIndexOfStepNumber = cursor.getColumnIndex("stepNumber");
        int columnIndexOfNextStepNumber = cursor.getColumnIndex("nextStepNumber");
        int columnIndexOfTaskDescription = cursor.getColumnIndex("taskDescription");
        int columnIndexOfEnableDate = cursor.getColumnIndex("enableDate");
        int columnIndexOfFinalDate = cursor.getColumnIndex("finishDate");
        int columnIndexOfVariables = cursor.getColumnIndex("variables");
        int columnIndexOfInformations = cursor.getColumnIndex("informations");
        int columnIndexOfTypeTransition = cursor.getColumnIndex("typeTransition");
        int columnIndexOfAuthenticateCode = cursor.getColumnIndex("authenticateCode");
        int columnIndexOfPhoto = cursor.getColumnIndex("photo");
        int columnIndexOfPhotoData = cursor.getColumnIndex("photoData");

        Long id = cursor.getLong(columnIndexOfId);
        int taskNumber = cursor.getInt(columnIndexOfTaskNumber);
        int stepNumber = cursor.getInt(columnIndexOfStepNumber);
        int nextStepNumber = cursor.getInt(columnIndexOfNextStepNumber);
        String taskDescription = cursor.getString(columnIndexOfTaskDescription);
        long enableDate = cursor.getLong(columnIndexOfEnableDate);
        long finalDate = cursor.getLong(columnIndexOfFinalDate);
        byte[] byteVariables = cursor.getBlob(columnIndexOfVariables);
        // Unchecked casts: each blob must hold a HashMap<String, String> written by
        // DataSerializerByte.toByte, as generateContentValues writes it.
        HashMap<String, String> variables = (HashMap<String, String>) DataSerializerByte.toObject(byteVariables);
        byte[] byteInformations = cursor.getBlob(columnIndexOfInformations);
        HashMap<String, String> informations = (HashMap<String, String>) DataSerializerByte.toObject(byteInformations);
        int typeTransition = cursor.getInt(columnIndexOfTypeTransition);
        long authenticateCode = cursor.getLong(columnIndexOfAuthenticateCode);
        boolean photo = cursor.getInt(columnIndexOfPhoto) > 0;
        byte[] photoData = cursor.getBlob(columnIndexOfPhotoData);

        Transition transition = new Transition();

        transition.setId(id);
        transition.setTaskNumber(taskNumber);
        transition.setStepNumber(stepNumber);
        transition.setNextStepNumber(nextStepNumber);
        transition.setTaskDescription(taskDescription);
        transition.setEnableDate(enableDate);
        transition.setFinishDate(finalDate);
        transition.setVariables(variables);
        transition.setInformations(informations);
        transition.setTypeTransition(typeTransition);
        transition.setAuthenticateCode(authenticateCode);
        transition.setPhoto(photo);
        transition.setPhotoData(photoData);

        return transition;
    }

}
