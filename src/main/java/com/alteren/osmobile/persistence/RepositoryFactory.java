/*
 * Hands out repository interfaces, each backed by a DAO class, and keeps no state of its own. Each
 * create method calls the DAO's static getInstance with the app-wide context from
 * ApplicationContext. For ParameterDAO and ResourceDAO, later calls therefore return the same
 * object instead of building a new one.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.ApplicationContext;

public class RepositoryFactory {
	private static volatile RepositoryFactory instance;

	private RepositoryFactory() {
	}

	/**
	 * Created lazily without locking; the factory holds no fields besides this one, so any
	 * instance behaves the same.
	 */
	public static RepositoryFactory getInstance() {
		if (instance == null) {
			instance = new RepositoryFactory();
		}
		return instance;
	}

	public TaskRepository createTaskRepository() {
		return TaskDAO.getInstance(ApplicationContext.getAppContext());
	}

	public WorkflowRepository createWorkflowRepository() {
		return WorkflowDAO.getInstance(ApplicationContext.getAppContext());
	}

	public TransitionRepository createTransitionRepository() {
		return TransitionDAO.getInstance(ApplicationContext.getAppContext());
	}

	public AuthenticationRepository createAuthenticationRepository() {
		return AuthenticationDAO.getInstance(ApplicationContext.getAppContext());
	}

	public CoordinateRepository createCoordinateRepository() {
		return CoordinateDAO.getInstance(ApplicationContext.getAppContext());
	}

	public LbsRepository createLbsRepository() {
		return LbsDAO.getInstance(ApplicationContext.getAppContext());
	}

	public ParameterRepository createParameterRepository() {
		return ParameterDAO.getInstance(ApplicationContext.getAppContext());
	}

	public ResourceRepository createResourceRepository() {
		return ResourceDAO.getInstance(ApplicationContext.getAppContext());
	}

	/**
	 * Returns the MobileTaskDAO, typed as MobileTaskRepository.
	 */
	public MobileTaskRepository createMobileInstanceRepository() {
		return MobileTaskDAO.getInstance(ApplicationContext.getAppContext());
	}

	public GlobalVariablesRepository createGlobalVariablesRepository() {
		return GlobalVariablesDAO.getInstance(ApplicationContext.getAppContext());
	}

	public ResourceMetadataSchemaRepository createResourceMetadataRepository() {
		return ResourceMetadataSchemaDAO.getInstance(ApplicationContext.getAppContext());
	}

	public JSChangeDataRepository createJSChangeDataRepository() {
		return JSChangedDataDAO.getInstance(ApplicationContext.getAppContext());
	}

	public TransitionPhotoRepository createTransitionPhotoRepository() {
		return TransitionPhotoDAO.getInstance(ApplicationContext.getAppContext());
	}

	public CustomerRepository createCustomerRepository() {
		return CustomerDAO.getInstance(ApplicationContext.getAppContext());
	}

	public TokenRepository createTokenRepository() {
		return TokenDAO.getInstance(ApplicationContext.getAppContext());
	}

	public ResourceExcludedDataRepository createResourceExcludedDataRepository() {
		return ResourceExcludedDataDAO.getInstance(ApplicationContext.getAppContext());
	}
}
