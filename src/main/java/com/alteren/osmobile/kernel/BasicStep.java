/*
 * Base class for one workflow step: it holds the step's id, type, a map from route names to
 * successor step ids, and an optional byte payload. The processInstance variants record the user's
 * input on the current task. They then either run the step's script on a background task or ask
 * the ApplicationModel singleton to move to the next activity. Scripts run in a per-task JSContext
 * kept by JSContextManager, with persisted global variables loaded into it before each script and
 * written back after it. Route failures become an error message on the calling screen.
 */
package com.alteren.osmobile.kernel;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.model.GlobalVariables;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.GlobalVariablesRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.BaseStepActivity;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.liquidplayer.javascript.JSArray;
import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSValue;

public abstract class BasicStep implements Constants {

	private static final String PB_LIB = "pbLib";
	private static final String DEFAULT_ROUTE = "";
	public static final String BACK_ROUTE = "back";
	public static final String DEFAULT_TITLE = "";
	public static final String DEFAULT_VARIABLE = "";
	/**
	 * The text a JavaScript undefined value gives from toString; such values are stored as an
	 * empty string instead.
	 */
	private static final String UNDEFINED = "undefined";
	private WorkflowRuntime workflowRuntime;
	private int id;
	private int type;
	/**
	 * Route name to next step id. When it holds exactly one entry, the route is ignored and that
	 * entry is the successor.
	 */
	private final HashMap<String, Integer> successor;
	/**
	 * Null means no payload; haveByteData and releaseByteData rely on that.
	 */
	private byte[] byteData = null;

	public BasicStep(int id, int type, HashMap<String, Integer> successor) {
		this.id = id;
		this.type = type;
		this.successor = successor;
	}

	public abstract String getScript();

	public abstract String getTitle();

	public abstract String getVariable();

	public abstract Class<? extends Activity> getStepView();

	public abstract boolean isGenerateTransition();

	public int getId() {
		return id;
	}
	
	public int getType() {
		return this.type;
	}
	
	public HashMap<String, Integer> getSuccessor() {
		return this.successor;
	}

	public WorkflowRuntime getWorkflowRuntime() {
		return this.workflowRuntime;
	}

	public void setWorkflowRuntime(WorkflowRuntime workflowRuntime) {
		this.workflowRuntime = workflowRuntime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * With one successor any route works: for {"":5}, route "x" gives 5. With {"a":3,"b":4}, "b"
	 * gives 4 and "c" throws. An empty map also throws, since its size is 0 and it contains no
	 * key.
	 */
	public int getSuccessorByRoute(String route) throws RouteActivityException {
		if (this.successor.size() == 1 || this.successor.containsKey(route)) {
			return this.successor.size() == 1 ? successor.values().iterator().next() : successor.get(route);
		}

		throw new RouteActivityException();
	}

	/**
	 * Unlike getSuccessorByRoute, an empty map passes here as well, because size 0 satisfies the
	 * first test.
	 */
	public boolean validateRoute(String route) {
		return this.successor.size() <= 1 || this.successor.containsKey(route);
	}

	/**
	 * True only when the successor map has an explicit "back" key.
	 */
	public boolean isRouteBackThere() {
		return this.successor.containsKey(BACK_ROUTE);
	}

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

	public byte[] getByteData() {
		return this.byteData;
	}

	public void releaseByteData() {
		this.byteData = null;
	}

	public boolean haveByteData() {
		return this.byteData != null;
	}
	
    /**
     * Executes the current step, storing the typed value in the step's variable.
     * @param typedValue
     *            value typed by the user.
     * @param context
     *            current Android context.
     */
	public void executeCurrentStep(String typedValue, Context context){
		// Uses the empty default route, so the step's variable is set and the flow goes on as in
		// the four-argument processInstance.
		processInstance(getVariable(), typedValue, context);
    }

    /**
     * Does nothing here; steps that act without typed input override it.
     */
    public void executeCurrentStep(Context context){}

    /**
     * A RouteActivityException from the back flow is shown as its resource message instead of
     * propagating.
     */
    public void executeBack(Context context){
        try {
            FlowExecute.executeBackTask(context);
        } catch (RouteActivityException e) {
            showMessageError(context, e.getMessageFromResource());
        }
    }

    /**
     * The int is handed to goToNextActivity as an error route. This path sets no variable and
     * leaves the button listener in place.
     */
    protected void processInstance(int errorId, Context context){
        try {
            if(hasToExecuteScript()){
                executeStepMobileScript(context);
            }
            else {
                proceedWorkflow(context, errorId);
            }
        } catch (RouteActivityException e) {
            showMessageError(context, e.getMessageFromResource());
        }
    }
	
	protected void processInstance(String variable, String variableValue, Context context){
	    processInstance(variable, variableValue, DEFAULT_ROUTE, context);
	}

	protected void processInstance(String variable, Context context){
		processInstance(variable, DEFAULT_VARIABLE, context);
	}
    /**
     * When a script runs, the values are merged into the task's variable map first so the script
     * can read them. Otherwise the map goes to goToNextActivity as it is.
     */
    public void processInstance(Map<String, String> updateVars, Context context){
        try {
            disableFab(context);

            if(hasToExecuteScript()){
                getTask().getVariableMap().putAll(updateVars);
                executeStepMobileScript(context);
            } else {
                proceedWorkflow(context, updateVars);
            }
        } catch (RouteActivityException e) {
            showMessageError(context, e.getMessageFromResource());
        }
    }
	public void processInstanceWithJustRoute(String route, Context context){
        try {
            if(hasToExecuteScript()){
                executeStepMobileScript(context);
            }
            else {
                proceedWorkflow(context, route);
            }

        } catch (RouteActivityException e) {
            showMessageError(context, e.getMessageFromResource());
        }
    }
	
	/**
	 * Records the variable with an empty value but still routes by the given route.
	 */
	protected void processInstanceNoVarValue(String variable, String route, Context context){
        processInstance(variable, DEFAULT_VARIABLE, route, context);
    }

	/**
	 * Order matters. The button listener is removed first so a second tap cannot process the step
	 * again. The variable is set on the task before the route is saved and before any script runs,
	 * so both see the new value. On a route failure the calling activity or service is also ended.
	 */
	protected void processInstance(String variable, String variableValue, String route, Context context){
		try {
			disableFab(context);

            getTask().setVariable(variable, variableValue);
            saveRoute(variable, variableValue);

            if(hasToExecuteScript()){
				executeStepMobileScript(context);
            }
            else {
				proceedWorkflow(context, route);
            }

        } catch (RouteActivityException e) {
			showMessageError(context, e.getMessageFromResource());
			finishActivityOnError(context);
        }
	}

	/**
	 * Any failure, such as a context that is not a BaseStepActivity, is caught and reported to
	 * Crashlytics so processing continues.
	 */
	protected void disableFab(Context context) {
		try {
			View fab = ((BaseStepActivity) context).findViewById(R.id.fab);
			if(fab != null) {
				fab.setOnClickListener(null);
			}
		} catch (Exception e) {
			FirebaseCrashlyticsUtils.saveException(e);
		}
	}

	private void proceedWorkflow(Context context, Map<String, String> updateVars) throws RouteActivityException {
        getApplicationModel().goToNextActivity(updateVars, context);
    }

	private void proceedWorkflow(Context context, String route) throws RouteActivityException {
		getApplicationModel().goToNextActivity(route, context);
	}

	private void proceedWorkflow(Context context, int errorRoute) throws RouteActivityException {
		getApplicationModel().goToNextActivity(errorRoute, context);
	}

	/**
	 * Every step appends the variable and value to the current route. Menu-list steps also set
	 * them as the route's key.
	 */
	private void saveRoute(String variable, String typedValue) {
		if(this.isMenuList()){
			getApplicationModel().getTask().setKeyCurrentRoute(variable, typedValue);
		}
		getApplicationModel().getTask().addRouteCurrentRoute(variable, typedValue);
	}
	
	/**
	 * A BaseStepActivity shows the given message. Any other context gets a long toast with
	 * route_not_found.
	 */
	private void showMessageError(Context context, int string){
		if(context instanceof BaseStepActivity){
			((BaseStepActivity) context).showMessageError(string);
		}
		else {
			Toast.makeText(context, R.string.route_not_found, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Activities are finished, and any other context is cast to Service and stopped.
	 */
	private void finishActivityOnError(Context context){
		if(context instanceof Activity){
			((Activity) context).finish();
		}
		else {
			((Service) context).stopSelf();
		}
	}

	/**
	 * Steps of type SCRIPT_EXECUTION or SCRIPT_ROUTED never start their script here. For example,
	 * a TEXTBOX step with a non-null script does start it.
	 */
	private boolean hasToExecuteScript() {
		boolean itsNotActivityStarter = this.type != SCRIPT_EXECUTION && this.type != SCRIPT_ROUTED;
		return stepHaveScript() && itsNotActivityStarter;
	}

	/**
	 * A new five-thread pool is made per call. shutdown lets the submitted task finish and then
	 * releases the threads.
	 */
	private void executeStepMobileScript(final Context context) {
		ExecutorService fixedPool = Executors.newFixedThreadPool(5);
		MobileScriptTask mobileScriptTask = new MobileScriptTask(context, this);
		mobileScriptTask.executeOnExecutor(fixedPool);
		fixedPool.shutdown();
	}

    /**
     * The typed value is the route only when it is a successor key. Otherwise the empty default
     * route is returned. It is cleared once read, so a chosen route applies to one run only.
     */
    protected String verifyRoute() {
        String typedValue = getApplicationModel().getTypedValue();
        getApplicationModel().setTypedValue(null);
        // A HashMap lookup of a null typed value is false unless a null key exists, so an unset
        // value yields the empty route.
        if(!(this.getSuccessor().containsKey(typedValue))){
			return DEFAULT_ROUTE;
        }
        return typedValue;
    }

    /**
     * Static nested class, so it holds the step only through its own field. doInBackground runs
     * the script on a pool thread, and onPostExecute handles messages and routing afterwards.
     */
    private static class MobileScriptTask extends AsyncTask<Void, Void, Void>{

		private final Context context;
		private final BasicStep basicStep;
		private boolean scriptFailed = false;

		public MobileScriptTask(Context context, BasicStep basicStep){
			this.context = context;
			this.basicStep = basicStep;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if(this.basicStep != null) {
					try {
						String script = basicStep.getScript();
						this.basicStep.executeScript(script);
					} catch (Exception e){
						// The failure is only flagged here, and the message is shown later from
						// onPostExecute.
						this.scriptFailed = true;
					}
				}
			} catch (Exception e){
				FirebaseCrashlyticsUtils.saveException(e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if(this.basicStep != null && this.context != null) {
				// Even after a failed script the workflow still proceeds, once the error has been
				// shown.
				if(this.scriptFailed) {
					this.basicStep.showMessageError(this.context, R.string.error_execute_java_script);
				}
				// The typed value is read and cleared only after the script has finished.
				String route = this.basicStep.verifyRoute();
				try {
					this.basicStep.proceedWorkflow(this.context, route);
				} catch (RouteActivityException e) {
					this.basicStep.showMessageError(this.context, e.getMessageFromResource());
				}
			}
		}
    }

	/**
	 * Returns false here; when true, saveRoute also sets the route key.
	 */
	public boolean isMenuList() {
		return false;
	}

	private boolean stepHaveScript(){
		// Only null counts as "no script"; an empty string still starts a background run.
		return this.getScript() != null;
	}
	
	protected Task getTask(){
		return getApplicationModel().getTask();
	}
	
	protected Resource getResource(){
		return getApplicationModel().getActualResource();
	}
	
	/**
	 * Every task, resource and routing call in this class goes through this singleton.
	 */
	protected ApplicationModel getApplicationModel(){
	    return ApplicationModel.getOsApplicationInstance();
	}

    
    /**
     * One context is kept per task number. On first use it is created, gets an
     * AndroidNativeInteractions object under the name in PB_LIB, and evaluates the task's global
     * script once. Persisted globals are loaded on every call, overwriting the context's current
     * values of those names.
     */
    private JSContext restoreJSContext(){
    	Task task = getTask();
    	JSContext jsContext = JSContextManager.getInstance().retrieveJSContext(task.getTaskNumber());
		if(jsContext == null){
			WorkflowLoader.GlobalScript gs = task.getGlobalScript();

			jsContext = new JSContext();
			jsContext.property(PB_LIB, new AndroidNativeInteractions(jsContext));
			jsContext.evaluateScript(gs.getScript());
		}

		loadGlobalVariables(jsContext, task);
		JSContextManager.getInstance().saveJSContext(task.getTaskNumber(), jsContext);
		
		return jsContext;
    }
    
    /**
     * Restore, evaluate, then save, so the next step's script sees the values this script left in
     * the globals.
     */
    public void executeScript(String localScript){
        JSContext jsContext = restoreJSContext();
        jsContext.evaluateScript(localScript);
        saveGlobalVariables(jsContext);
    }

	private void loadGlobalVariables(JSContext jsContext, Task task){
		GlobalVariablesRepository globalVariablesRepository = RepositoryFactory.getInstance().createGlobalVariablesRepository();
		GlobalVariables globalVariables = retrieveGlobalVariables(globalVariablesRepository, task);
		// Nothing is loaded until the stored object reports saved data.
		if(globalVariables.isDataSaved()){
			HashMap<GlobalVariables.VariableProperty, String> globalScriptVariables =
				     globalVariables.getGlobalScriptVariables();
			for(GlobalVariables.VariableProperty keyVarProp: globalScriptVariables.keySet()){
				Object jsValue = getJSValue(jsContext, globalScriptVariables, keyVarProp);
				jsContext.property(keyVarProp.getName(), jsValue);
			}
		}
	}

	// Type 1 is a plain variable, type 2 a comma separated array.
	private Object getJSValue(JSContext jsContext, HashMap<GlobalVariables.VariableProperty, String> globalScriptVariables, GlobalVariables.VariableProperty keyVarProp) {
		switch(keyVarProp.getType()){
			case 1:
				return globalScriptVariables.get(keyVarProp);
			case 2:
				return toJSArray(jsContext, globalScriptVariables.get(keyVarProp));
		}
		// A type other than 1 or 2 gives null, which is still set as the property.
		return null;
	}

	private JSArray<String> toJSArray(JSContext jsContext, String varValue) {
		// "a,b,c" becomes ["a","b","c"]. String.split drops trailing empty parts, so "a,," becomes
		// ["a"], and "" becomes a single empty element.
		String[] strArray = varValue.split(",");
		return new JSArray<>(jsContext, strArray, String.class);
	}

	/**
	 * Never returns null. When nothing is stored, an empty holder is made for the task number.
	 */
	private GlobalVariables retrieveGlobalVariables(GlobalVariablesRepository globalVariablesRepository, Task task) {
		GlobalVariables globalVariables = globalVariablesRepository.findGlobalVariablesByTaskNumber(task.getTaskNumber());
		if(globalVariables == null) {
			globalVariables = new GlobalVariables(task.getTaskNumber(), new HashMap<GlobalVariables.VariableProperty, String>());
		}
		return globalVariables;
	}

	/**
	 * Only the names listed by the task's global script are captured. Entries already stored are
	 * kept unless put replaces them, and the whole object is saved.
	 */
	private void saveGlobalVariables(JSContext jsContext) {
		GlobalVariablesRepository globalVariablesRepository = RepositoryFactory.getInstance().createGlobalVariablesRepository();
		Task task = this.getTask();
		GlobalVariables globalVariables = retrieveGlobalVariables(globalVariablesRepository, task);
		HashMap<GlobalVariables.VariableProperty, String> globalScriptVariables =
		     globalVariables.getGlobalScriptVariables();
		for(String varName: task.getGlobalScript().getVariables()){
			JSValue jsValue = jsContext.property(varName);
			GlobalVariables.VariableProperty varProp = createVarProperty(jsValue, varName);
			globalScriptVariables.put(varProp, getStringFromJSValue(jsValue));
		}
		globalVariables.setGlobalScriptVariables(globalScriptVariables);
		globalVariablesRepository.save(globalVariables);
	}

	/**
	 * An unset JS variable is stored as an empty string, so it comes back as "" rather than
	 * undefined.
	 */
	private String getStringFromJSValue(JSValue jsValue) {
		String value = jsValue.toString();
		if(isUndefined(value)){
			return DEFAULT_VARIABLE;
		}
		return value;
	}

	private boolean isUndefined(String value) {
		return value.equals(UNDEFINED);
	}

	/**
	 * Arrays get type 2 and every other value gets type 1. So a JS number 5 is saved as "5" and
	 * restored as the string "5".
	 */
	private GlobalVariables.VariableProperty createVarProperty(JSValue jsValue, String varName) {
		GlobalVariables.VariableProperty varProp = new GlobalVariables.VariableProperty();
		varProp.setName(varName);
		if(jsValue.isArray()){
			varProp.setType(2);
		}
		else {
			varProp.setType(1);
		}
		return varProp;
	}
}
