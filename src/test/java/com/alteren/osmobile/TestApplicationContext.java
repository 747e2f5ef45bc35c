package com.alteren.osmobile;

import androidx.core.content.FileProvider;

import com.alteren.osmobile.persistence.OpenHelperPB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The application of every test (robolectric.properties): Robolectric keeps the app's static state
 * from one test to the next, so the shared instances that hold the last test's database, login,
 * task or context are let go before each test's application starts, as at a new start of the app;
 * so are the folders that FileProvider keeps from the first test's application.
 */
public class TestApplicationContext extends ApplicationContext {

    private static final String[] SHARED = {"persistence.RepositoryFactory", "persistence.AuthenticationDAO",
            "persistence.TaskDAO", "persistence.TransitionDAO", "persistence.WorkflowDAO", "persistence.ResourceDAO",
            "persistence.ParameterDAO", "persistence.CustomerDAO", "persistence.CoordinateDAO", "persistence.LbsDAO",
            "persistence.MobileTaskDAO", "persistence.GlobalVariablesDAO", "persistence.TransitionPhotoDAO",
            "persistence.ResourceMetadataSchemaDAO", "persistence.ResourceExcludedDataDAO", "persistence.JSChangedDataDAO",
            "persistence.TokenDAO", "persistence.DeviceLogMessageDAO", "persistence.AddressRequestResultCache",
            "kernel.TaskManager", "kernel.ApplicationModel", "kernel.WorkflowRuntimeCache", "kernel.JSContextManager",
            "communication.DataTransferManager", "communication.RestWebServiceCustomer", "communication.RestWebserviceGetImage",
            "communication.URLImageCache", "communication.googleservices.facade.HttpQueueController",
            "communication.googleservices.facade.GoogleServicesFacade", "service.ServiceManager",
            "controller.DataToBeSentController", "scheduleoperation.OperationManager", "util.TaskSongsUtil",
            "util.PlaySoundFacade", "util.NotificationUtil", "location.ProcessLocation", "ListCustomersResources"};

    @Override
    public void onCreate() {
        try {
            Field helper = OpenHelperPB.class.getDeclaredField("instance");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                ((OpenHelperPB) helper.get(null)).close();
            }
            for (String name : SHARED) {
                for (Field field : Class.forName("com.alteren.osmobile." + name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() != String.class) {
                        field.setAccessible(true);
                        field.set(null, field.getType() == int.class ? (Object) 0
                                : field.getType() == boolean.class ? (Object) false : null);
                    }
                }
            }
            helper.set(null, null);
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
