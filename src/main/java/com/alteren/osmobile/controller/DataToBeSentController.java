package com.alteren.osmobile.controller;

import com.alteren.osmobile.persistence.RepositoryFactory;

/**
 * Counts of the data waiting for the next synchronization.
 */
public class DataToBeSentController {

    private static DataToBeSentController instance;

    private DataToBeSentController() {
    }

    public static synchronized DataToBeSentController getInstance() {
        if (instance == null) {
            instance = new DataToBeSentController();
        }
        return instance;
    }

    /**
     * Transitions that carry a photo.
     */
    public int getNumPhoto() {
        return RepositoryFactory.getInstance().createTransitionRepository().retrieveNumberOfPhotos();
    }

    /**
     * Captured locations with a fix (TIME_OUT captures left out) plus cell-tower samples.
     */
    public int getNumLocation() {
        RepositoryFactory factory = RepositoryFactory.getInstance();
        return factory.createCoordinateRepository().countOfValidLocations()
                + factory.createLbsRepository().retrieveNumberOfLbs();
    }

    public int getNumTransition() {
        return RepositoryFactory.getInstance().createTransitionRepository().retrieveNumberSendTransitions();
    }
}
