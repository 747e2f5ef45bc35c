/*
 * Base for screens that show the single workflow step held by the application model. Each start
 * puts the workflow name and step title on screen, sets up the action bar, runs the first queued
 * scheduled operation if there is one, and redirects to the permission screen when permissions are
 * missing. The options menu adds map, back-route and proceed actions depending on the task and the
 * step type. onOptionsItemSelected routes these to navigation or to the step's executeBack and
 * executeCurrentStep. The class also provides confirmation dialogs, toasts, and execOs, which
 * makes a task current and then either opens its detail screen or starts its flow.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.BaseActivityAlteRen;
import com.alteren.osmobile.PermissionActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.FlowExecute;
import com.alteren.osmobile.kernel.RouteActivityException;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.maps.MapActivity;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.scheduleoperation.OperationManager;
import com.alteren.osmobile.scheduleoperation.OperationSmartReminderTemporarily;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.MapUtils;
import com.alteren.osmobile.util.PermissionUtil;
import com.alteren.osmobile.util.TextUtil;

public abstract class BaseStepActivity<T extends BasicStep> extends BaseActivityAlteRen {


	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; they must
	 * not collide with android.R.id.home.
	 */
	public static final int MAPS_ACTION = 1;
	public static final int DETAILS_ACTION = 2;
	public static final int BACK_ACTION = 3;
	public static final int PROCEED_ACTION = 4;
	/**
	 * The step title switches between these two line limits each time its header is tapped.
	 */
	private static final int MAX_LINE_TEXT_VIEW = 5;
	private static final int MIN_LINE_TEXT_VIEW = 1;


	protected ApplicationModel getApplicationModel() {
		return ApplicationModel.getOsApplicationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Any exception in these start-up steps is logged and sends the user to the main menu.
		try {
			putTitleOnToolbar();
			putStepTitle();
			configureActionBar();
			hideKeyBoard();

			if (shouldExecuteScheduleOperation())
				executeScheduleOperationIfExists();

			verifyPermissions();

		} catch (Exception e) {
			FirebaseCrashlyticsUtils.saveException(e);
			goToMainMenu();
		}
	}

	protected void putTitleOnToolbar() {
		final BasicStep basicStep = getApplicationModel().getActualStep();
		final TextView title_toolbar = (TextView) findViewById(R.id.title_toolbar);

		if (title_toolbar != null) {
			// Shows the running workflow's name, after interpolation, only when the layout has a
			// toolbar title view.
			title_toolbar.setText(TextUtil.putInterpolationString(basicStep.getWorkflowRuntime().getWorkflowName()));
		}
	}

	protected void verifyPermissions() {
		// When permissions still need to be granted, the permission screen opens and this one
		// finishes.
		if (PermissionUtil.hasToAskForPermission(this)) {
			goToNextScreen(PermissionActivity.class);
			finish();

		}
	}

	protected void putStepTitle() {

		final TextView textViewStepTitle = (TextView) findViewById(R.id.text_view_title);

		if (textViewStepTitle != null) {
			textViewStepTitle.setText(TextUtil.putInterpolationString(getStepTitle()));
			// Titles start expanded at five lines.
			textViewStepTitle.setMaxLines(MAX_LINE_TEXT_VIEW);
		}

		final View layout = findViewById(R.id.layout_text_view_title_step);

		if (layout != null) {
			final ImageView imageExpandCollapse = (ImageView) findViewById(R.id.image_button_expand_or_collapse_text_view_title);

			// Runs only for layouts with the expandable header. The expand icon is hidden when the
			// title fits without ellipsis.
			enableOrDisableExpandOption(textViewStepTitle, imageExpandCollapse);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expandOrCollapseTextViewTitle(textViewStepTitle);
				}
			});
		}
	}

	protected String getStepTitle() {
		final ApplicationModel applicationModel = ApplicationModel.getOsApplicationInstance();
		final BasicStep actualStep = applicationModel.getActualStep();
		return TextUtil.putInterpolationString(actualStep.getTitle());
	}

	private void enableOrDisableExpandOption(final TextView textViewStepTitle,
	                                         final View imageExpandCollapse) {
		// Posted so the check runs after the text view has been laid out. Before that, getLayout
		// is null and the title would count as fitting.
		textViewStepTitle.post(new Runnable() {
			@Override
			public void run() {
				if (!isNecessaryEllipsize(textViewStepTitle)) {
					imageExpandCollapse.setVisibility(View.GONE);
				}
			}
		});
	}

	private void expandOrCollapseTextViewTitle(final TextView textViewStepTitle) {

		// Example: when the title shows 1 line, a tap sets 5; when it shows 5 or any other value,
		// a tap sets 1.
		if (textViewStepTitle.getMaxLines() == MIN_LINE_TEXT_VIEW) {
			textViewStepTitle.setMaxLines(MAX_LINE_TEXT_VIEW);
		} else {
			textViewStepTitle.setMaxLines(MIN_LINE_TEXT_VIEW);
		}
	}

	protected static boolean isNecessaryEllipsize(final TextView textView) {
		final Layout layout = textView.getLayout();

		// No layout yet means nothing has been measured, which is reported as no ellipsis.
		if (layout == null) return false;

		// Index of the last laid-out line. An ellipsis there means the text was cut at the line
		// limit.
		int lines = textView.getLineCount() - 1;

		return layout.getEllipsisCount(lines) > 0;
	}

	/**
	 * Subclasses return false to skip scheduled operations in onStart.
	 */
	public boolean shouldExecuteScheduleOperation() {
		return true;
	}

	private void executeScheduleOperationIfExists() {
		if (OperationManager.getInstance().hasOperations()) {
			// Only the first queued operation runs on each start.
			OperationManager.getInstance().executeFirstOperation(this);
		}
	}

	protected void configureActionBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// A press on home/up then reaches onOptionsItemSelected as android.R.id.home.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_left);
			// Clears the toolbar's own title; the workflow name is shown in title_toolbar instead.
			toolbar.setTitle("");
			// Rebuilds the menu so onCreateOptionsMenu runs against the newly set action bar.
			invalidateOptionsMenu();
		}
	}

	private boolean hasToShowMapAction() {

		boolean hasToShow = false;

		try {
			final T basicStep = getBasicStep();
			// The map action needs the task's address variable and any step type other than the
			// inspection map. Proceed is shown only for that type, so the two never appear
			// together. Any exception, such as there being no current task, gives false.
			hasToShow = hasAddress() && (basicStep.getType() != BasicStep.INSPECTION_MAP_STEP);
		} catch (Exception ex) {
		}

		return hasToShow;
	}

	private boolean hasToShowProceedAction() {

		boolean hasToShow = false;

		try {
			final T basicStep = getBasicStep();
			hasToShow = basicStep.getType() == BasicStep.INSPECTION_MAP_STEP;
		} catch (Exception ex) {
		}

		return hasToShow;
	}

	/* Subclasses override this to report whether their fields are still empty. Defaults to true. */
	protected boolean isAllFieldsEmpty() {
		return true;
	}

	private void askToshowStatusBox() {
		showMessageConfirm(R.string.leave_this_screen_data_will_be_cleaned, new MessageClickListener() {
			@Override
			public void onClick() {
			}
		});
	}

	private void showDetailAction() {
		// With nothing entered, opens the started-step detail screen. Otherwise it only shows the
		// data-will-be-cleaned confirmation.
		if (isAllFieldsEmpty()) {
			showTaskDetailStarted();
		} else {
			askToshowStatusBox();
		}
	}

	private void showMapAction() {
		// Opens the map only when MapUtils reports maps as usable; the map screen receives the
		// task id as instanceID.
		if (MapUtils.checkIfMapsIsOk(this)) {
			goToMapScreen();
		}
	}

	private void goToMapScreen() {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("instanceID", getInstanceId());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added only for flow-box screens, and every condition is checked again each
		// time the menu is built.
		if (isFlowBox()) {
			if (hasToShowMapAction())
				menu.add(0, MAPS_ACTION, 0, R.string.map).setIcon(R.drawable.ic_map_white)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (hasToShowDetailAction())
				menu.add(0, DETAILS_ACTION, 0, R.string.details).setIcon(R.drawable.ic_menu_white)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (isThereBackRoute())
				menu.add(0, BACK_ACTION, 0, R.string.menu_back).setIcon(R.drawable.ic_link_white_24dp)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (hasToShowProceedAction())
				menu.add(0, PROCEED_ACTION, 0, R.string.button_proceed).setIcon(R.drawable.ic_check_finish)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Returning true lets the menu be displayed even when no item was added.
		return true;
	}

	public boolean isThereBackRoute() {

		boolean routeBack = false;

		// Any error while reading the current step counts as no back route.
		try {
			final BasicStep basicStep = getApplicationModel().getActualStep();
			routeBack = basicStep.isRouteBackThere();
		} catch (Exception e) {
		}

		return routeBack;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MAPS_ACTION:
				showMapAction();
				break;
			case DETAILS_ACTION:
				showDetailAction();
				break;
			case BACK_ACTION:
				executeBackTask();
				break;
			case PROCEED_ACTION:
				executeTask();
				break;
			case android.R.id.home:
				askToBackToMainMenu();
				break;
			default:
				// Other ids go to the parent handler, and its result is returned.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void executeBackTask() {
		final BasicStep basicStep = getApplicationModel().getActualStep();
		// Stepping back is delegated to the current step, with this activity as context.
		basicStep.executeBack(BaseStepActivity.this);
	}

	public void executeTask() {
		final BasicStep basicStep = getApplicationModel().getActualStep();
		basicStep.executeCurrentStep(this);
	}

	@Override
	protected void backButtonEvent() {
		askToBackToMainMenu();
	}

	protected void askToBackToMainMenu() {
		// Only the confirm path returns to the main menu and finishes this screen.
		showMessageConfirm(R.string.confirm_finish_activity, new MessageClickListener() {
			@Override
			public void onClick() {
				showMainMenu();
			}
		});
	}

	public void showMainMenu() {
		goToMainMenu();
		finish();
	}


	public void showMessageError(final int stringId) {
		// Posted to the UI thread so it can be called from a background thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseStepActivity.this, stringId,
						Toast.LENGTH_LONG).show();
			}
		});

	}

	public void showMessageAlertWithConfirmation(int stringId) {
		showAlertWithConfirmation(getString(stringId), null);
	}

	public void showMessageConfirm(int stringId, MessageClickListener messageClickListener) {
		showAlertWithConfirmation(getString(stringId), messageClickListener);
	}

	public String getTextValue(int viewResourceID) {
		return ((TextView) findViewById(viewResourceID)).getText().toString();
	}

	private void showAlertWithConfirmation(String message, final MessageClickListener messageClickListener) {
		// One-button alert with an empty title. Any button dismisses it and then runs the
		// listener, when one is given.
		DialogBuilder.createDialogAlert(BaseStepActivity.this,
				message, "", new DialogBuilder.ButtonCallback() {
					@Override
					protected void onAny(DialogInterface dialog) {
						dialog.dismiss();
						if (messageClickListener != null) {
							messageClickListener.onClick();
						}
					}
				});
	}

	public void showAlertWithConfirmation(String title, String message, final MessageClickListener messageClickListener) {
		// Decision dialog: only the positive button runs the listener, while the negative button
		// just dismisses.
		DialogBuilder.createDialogDecision(BaseStepActivity.this,
				title,
				message, new DialogBuilder.ButtonCallback() {
					@Override
					protected void onPositive(DialogInterface dialog) {
						dialog.dismiss();
						if (messageClickListener != null) {
							messageClickListener.onClick();
						}
					}

					@Override
					protected void onNegative(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
	}


	interface MessageClickListener {
		void onClick();
	}


	public void execOs(Context context, Task task, boolean executeCallShowDetails) {
		try {
			// Makes the task current in the application model before any marking or navigation.
			getApplicationModel().setTask(task);
			// Read marking and its transition happen only for a task that is unread and is not a
			// unique task.
			if (!task.isRead() && !task.isUniqueTask()) {
				TaskManager.getInstance().markTaskReadDateAndGenerateTransitionRead(task);
			}
			// When the task enables its detail view and the caller asks for it, the detail screen
			// replaces this one; otherwise the task's flow is started.
			if (task.isShowDetail() && executeCallShowDetails) {
				showTaskDetail();
			} else {
				FlowExecute.getTaskBox(context, 10);
			}
		} catch (RouteActivityException e) {
			// A routing failure becomes a temporary smart reminder built from the exception's
			// message resource. It is queued, and onStart of a step screen runs the first queued
			// operation.
			OperationManager.getInstance().addOperation(
					new OperationSmartReminderTemporarily(
							getString(e.getMessageFromResource())));
		}
	}

	public void execOs(Context context, Task task) {
		// Defaults to opening the detail screen whenever the task asks for it.
		execOs(context, task, true);
	}

	private void showTaskDetailStarted() {
		goToNextScreen(StepDetailActivityStarted.class);
	}

	private void showTaskDetail() {
		goToNextScreen(StepDetailActivity.class);
		finish();
	}

	public boolean hasAddress() {
		// A task counts as having an address when its variable map contains this key, whatever the
		// value.
		return getApplicationModel().getTask().getVariableMap()
				.containsKey("os_address_var");
	}

	public Long getInstanceId() {
		return getApplicationModel().getTask().getId();
	}

	public T getBasicStep() {
		// Unchecked cast: the current step must be of the subclass's step type, or using the
		// result throws ClassCastException.
		return (T) getApplicationModel().getActualStep();
	}

	public Task getTask() {
		return getApplicationModel().getTask();
	}

	private boolean hasToShowDetailAction() {
		return false;
	}

	protected boolean isFlowBox() {
		return true;
	}
}
