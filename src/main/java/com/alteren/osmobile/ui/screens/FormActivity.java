/*
 * Shows a workflow task's form step as a set of pages, built from the JSON grid definition in the
 * step's settings, and displays one page at a time as card rows inside a scroll view. Back and
 * next buttons, a drawer list of all pages and a confirm button move between pages or finish the
 * step. The zero-based page index currentOrderGrid is shared state: rendering, rule evaluation,
 * validation and saving all work on the page at that index. Each page change merges that page's
 * answers into the task's variable map and saves the task. A status flag in shared preferences,
 * keyed by task and step, decides whether fields marked to clear old values are blanked on first
 * open. Confirming validates the form, then passes every form variable to the FormStep and
 * executes it.
 */
package com.alteren.osmobile.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.steps.FormStep;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.ui.grid.GridAdapter;
import com.alteren.osmobile.ui.grid.component.Cell;
import com.alteren.osmobile.ui.grid.component.CellButton;
import com.alteren.osmobile.ui.grid.component.CellValuable;
import com.alteren.osmobile.ui.grid.component.CellValueChangeListener;
import com.alteren.osmobile.ui.grid.component.FieldsNotFilledException;
import com.alteren.osmobile.ui.grid.component.Form;
import com.alteren.osmobile.ui.grid.component.FormGroup;
import com.alteren.osmobile.ui.grid.component.GridRule;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives drawer item clicks and every cell's value changes, because createGridRowCardView
 * registers this activity as each cell's listener.
 */
public class FormActivity extends BaseStepActivity<FormStep>
        implements AdapterView.OnItemClickListener, CellValueChangeListener {

    /**
     * Status values kept in shared preferences. STARTED is also the default on read, so a task
     * step with no stored entry counts as started.
     */
    public static final int STATUS_GRID_STARTED = 0;
    public static final int STATUS_GRID_IN_PROGRESS = 1;
    private ScrollView scrollView;
    private FormGroup formGroup;
    private GridAdapter gridAdapter;
    private DrawerLayout drawerLayout;
    private View layoutDrawer;
    private Form currentForm;
    /**
     * Zero-based index of the displayed page. showPreviousGrid and showNextGrid undo any step that
     * would leave the range 0 to maxGrids - 1.
     */
    private Integer currentOrderGrid = 0;
    private View buttonBack;
    private View buttonNext;
    private TextView textViewTitle;
    private TextView textViewCurrentGrid;
    private LinearLayout linearGridPaginator;
    private View navigationButtonsViewLayout;
    /**
     * Cached from getBasicStep in onCreate. generateGridGroup reads its settings, so it must be
     * assigned before the FormGroup is built.
     */
    private FormStep formStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is reported to Crashlytics and the user is sent to the main
        // menu, so a half-built screen is not left open.
        try {
            // Nova tela de formulário
            setContentView(R.layout.grid_layout_complete);

            drawerLayout = findViewById(R.id.drawer);
            navigationButtonsViewLayout = findViewById(R.id.navigation_button_layout);

            // Must run before generateGridGroup, which reads the grid JSON from this step's
            // settings.
            formStep = getBasicStep();

            layoutDrawer = findViewById(R.id.layout_drawer);
            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onClickConfirm();
                }
            });
            scrollView = findViewById(R.id.gridscroll);
            // Tapping the grid area or the top bar hides the drawer layout view.
            findViewById(R.id.table_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    layoutDrawer.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.layout_top).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    layoutDrawer.setVisibility(View.GONE);
                }
            });

            // Obtém componentes
            buttonBack = findViewById(R.id.button_back);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onClickBackGrid();
                }
            });
            buttonNext = findViewById(R.id.button_next);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onClickNextGrid();
                }
            });

            // Cria as grids e mapa os componentes
            formGroup = generateGridGroup();
            // The first page (order 0) is shown on open.
            currentForm = formGroup.getGridByOrder(currentOrderGrid);

            // This must run before setGridInProgress. Once the status is stored as in progress,
            // isOnGridStatusStarted returns false and no fields would be blanked. It also runs
            // before createGridView, so cells are built from the already blanked variable map.
            checkIfNecessaryCleanFieldsGridView();
            setGridInProgress();

            textViewTitle = findViewById(R.id.text_view_title);
            createGridView(currentForm);

            ListView listViewMenuDrawer = findViewById(R.id.list_drawer);
            listViewMenuDrawer.setOnItemClickListener(this);
            TextView textViewSummary = findViewById(R.id.text_view_summary);
            textViewSummary.setText(formStep.getWorkflowRuntime().getWorkflowName());

            // Obtém os grids
            List<Form> grids = formGroup.getGridAsList();

            // Prepara o paginador
            linearGridPaginator = findViewById(R.id.linear_layout_paginator);
            textViewCurrentGrid = findViewById(R.id.text_view_current_grid);
            // textViewCurrentGrid and linearGridPaginator must be found before this call, because
            // it writes to both.
            updateTextViewAndButtonsCurrentGrid();
            TextView textViewGridSize = findViewById(R.id.text_view_grid_size);
            textViewGridSize.setText(String.valueOf(grids.size()));

            // Prepara o menu
            gridAdapter = new GridAdapter(this, grids);
            listViewMenuDrawer.setAdapter(gridAdapter);
            findViewById(R.id.button_drawer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        // The adapter is refreshed each time before the drawer opens, so the page
                        // list shows the current state.
                        gridAdapter.notifyDataSetChanged();
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    } else
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    /**
     * Builds a key from the task number and the current step number, for example task 42 at step 3
     * gives "42_3". The status is therefore tracked per task step, and the same key is read,
     * written and removed by the preference methods.
     */
    private String getStringKeyGrid() {
        Task task = getTask();
        return task.getTaskNumber() + "_" + task.getActualStepNumber();
    }

    /**
     * Saves the answers of the page being left before switching. currentOrderGrid is updated
     * before createGridView because the rules it reapplies read the page at that index. Drawer
     * navigation does not validate the page, and the title is set without TextUtil interpolation.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveCurrentGridAnswers();
        Form form = gridAdapter.getItem(position);
        currentOrderGrid = formGroup.getOrderByGrid(form);
        createGridView(form);
        textViewTitle.setText(form.getTitle());
        updateTextViewAndButtonsCurrentGrid();
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Rules are re-evaluated on every change first; the external app action then runs only for
     * button cells.
     */
    @Override
    public void onValueChange(final CellValuable cell) {
        validateRules(cell);
        if(isCellButton(cell)){
            executeCellButtonAction(cell);
        }
    }

    /**
     * Compares exact type names, so only instances of CellButton itself match and subclass
     * instances return false. Any Throwable during the check also yields false.
     */
    private boolean isCellButton(final CellValuable cell) {
        try {
            String typeName = cell.getClass().getTypeName();
            return CellButton.class.getTypeName().equals(typeName);
        }catch (Throwable t){
            return false;
        }
    }

    /**
     * The task variable callExternalApp holds the package name of the app to open. A missing key
     * or an empty value shows a toast instead. A key present with a null value shows a toast
     * ending in "null".
     */
    private void executeCellButtonAction(final CellValuable cell) {
        if (getTask().getVariableMap().containsKey("callExternalApp")) {
            String value = getTask().getVariableValue("callExternalApp");
            if (value != null && value.length() > 0) {
                openExternallApp(value);
            } else {
                Toast.makeText(ApplicationContext.getAppContext(), "Não reconheceu o nome do APP:"+value,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ApplicationContext.getAppContext(), "Não tem a variável definida: callExternalApp",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an ACTION_SEND intent limited to the given package, with the task variable
     * parameterExternalApp as EXTRA_TEXT and type text/json. If no activity in that package
     * handles it, startActivity throws and a toast is shown.
     */
    private void openExternallApp(String uriExternalApp) {
        String varValue = getTask().getVariableValue("parameterExternalApp");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(uriExternalApp);
        intent.putExtra(Intent.EXTRA_TEXT, varValue);
        intent.setType("text/json");
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ApplicationContext.getAppContext(), "Não foi possível abrir o aplicativo "
                    + uriExternalApp + ". Verifique se foi instalado corretamente,", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void backButtonEvent() {
        if (isMenuDrawerVisible()) {
            layoutDrawer.setVisibility(View.GONE);
        } else {
            saveCurrentGridAnswers();
        }
    }

    @Override
    protected String getStepTitle() {
        // Returns the current page's title as stored, without interpolation.
        return formGroup.getGridByOrder(currentOrderGrid).getTitle();
    }

    /**
     * Cria o map de Grids com as configurações recuperada em gride
     *
     * @return FormGroup
     */
    protected FormGroup generateGridGroup() {
        // Each call deserializes a new FormGroup from the settings JSON, so its cell objects are
        // fresh instances.
        String json = formStep.getSettings().getGrids();
        return DataSerializer.getInstance().toObject(json, FormGroup.class);
    }

    /**
     * Clears the container and adds one card per non-empty line, in ascending line number. It
     * passes the task's variable map to the cells so they can show stored values. It then
     * reapplies every rule for each valuable cell so the enabled, disabled and hidden states match
     * the current values, and scrolls to the top.
     */
    private void createGridView(final Form currentForm) {
        LinearLayout linearLayoutGridFields = findViewById(R.id.linear_table_layout);
        linearLayoutGridFields.removeAllViews();
        Map<Integer, List<Cell>> mapCell = currentForm.getMapCell();
        List<Integer> lines = createSortedLine(mapCell.keySet());
        HashMap<String,String> varAndValuesMap = getTask()
                .getVariableMap();
        for (Integer line : lines) {
            List<Cell> lineCells = mapCell.get(line);
            if (!lineCells.isEmpty()) {
                View lineView = createGridRowCardView(line, mapCell, varAndValuesMap);
                linearLayoutGridFields.addView(lineView);
            }
        }
        // Rules are reapplied only after all rows exist, since a rule may target a cell in a line
        // built later.
        for(CellValuable cell : currentForm.getValuablesCells()){
            validateRules(cell);
        }

        // Ajusta o scroll para cima
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Cria um cardview para exibir as configurações da linha.
     *
     * @param line     númro da linha, o index começa em 0
     * @param mapCell  Descrição da grid
     * @param varAndValuesMap key/value com os valores do formulario
     * @return Objeto view com o card
     */
    private View createGridRowCardView(Integer line, Map<Integer, List<Cell>> mapCell, Map<String, String> varAndValuesMap) {
        List<Cell> listCell = mapCell.get(line);
        // Inflated with a null root; the caller adds the card to the field container.
        CardView cardViewTableRow = (CardView) LayoutInflater.from(this)
                .inflate(R.layout.card_view_table_row, null);
        LinearLayout linearLayoutHeader = cardViewTableRow.findViewById(R.id.linear_layout_header_card_view);
        // Percorre a linha e cria a view e provê o objeto de referência
        for(int i=0; i<listCell.size(); i++) {
            Cell cell = listCell.get(i);
            cell.setCellValueChangeListener(this);
            View cellView = cell.createView(this,varAndValuesMap);
            linearLayoutHeader.addView(cellView);
        }

        return cardViewTableRow;
    }

    /**
     * Método coleta os valores digitados nos fomulários
     *
     * @return uma map com o mapeamento de todas as variáveis ligadas ao formulário
     */
    protected HashMap<String, String> retrieveFormValues() {
        // LinkedHashMap keeps the iteration order of retrieveVariableNames. A missing value
        // becomes "", so every form variable is present: names {a, b} with a="1" in the task give
        // {a="1", b=""}. Values come from the task map, so the current page's input is included
        // only after saveCurrentGridAnswers.
        LinkedHashMap<String, String> variables = new LinkedHashMap<>();
        HashMap<String, String> formValues = getTask().getVariableMap();

        Set<String> varNames = formGroup.retrieveVariableNames();
        for (String varName: varNames) {
            String value = formValues.get(varName);
            if(value==null){
                value = "";
            }
            variables.put(varName, value);
        }
        return variables;
    }

    /**
     * Copies the keys and sorts them ascending, for example {3, 0, 1} gives [0, 1, 3].
     */
    private List<Integer> createSortedLine(Set<Integer> keySet) {
        List<Integer> lines = new ArrayList<>(keySet);
        Collections.sort(lines);
        return lines;
    }

    /**
     * Clique do botão voltar. Tem a função de salvar as alterações, atualizar o título, grid corrente e exibir a anterior.
     */
    private void onClickBackGrid() {
        // Saves before moving so the page being left keeps its input. Going back does not
        // validate.
        saveCurrentGridAnswers();
        showPreviousGrid();
    }

    private void showPreviousGrid() {
        // Steps back one page. On the first page the index becomes -1, the else branch raises it
        // back to 0 and nothing is redrawn.
        --currentOrderGrid;
        if (currentOrderGrid >= 0) {
            Form previousForm = formGroup.getGridByOrder(currentOrderGrid);
            textViewTitle.setText(TextUtil
                    .putInterpolationString(previousForm
                            .getTitle()));
            createGridView(previousForm);
        } else {
            currentOrderGrid = ++currentOrderGrid;
        }
        updateTextViewAndButtonsCurrentGrid();
        // The boolean result is not used here.
        validateEditTextPattern();
    }

    /**
     * Avança para a próxima grid. Salvará a grid corrente, se a validação for ok
     */
    private void onClickNextGrid() {
        // Saves and advances only when the current page passes its required-field check and every
        // page passes the format check.
        if (isValidCurrentGridAnswers()) {
            saveCurrentGridAnswers();
            showNextGrid();
        }
    }

    /**
     * validateCurrentGrid signals missing required fields by throwing FieldsNotFilledException,
     * which is turned into an alert. A format failure returns false without showing a dialog from
     * here.
     */
    private boolean isValidCurrentGridAnswers() {
        boolean isValid;
        try {
            validateCurrentGrid();
            isValid = validateEditTextPattern();
        } catch (FieldsNotFilledException e) {
            isValid = false;
            showErrorRequiredField();
        }
        return isValid;
    }

    /**
     * Mirrors showPreviousGrid: on the last page the index rises to maxGrids and is put back, so
     * the page stays the same.
     */
    private void showNextGrid() {
        int maxGrids = formGroup.getMaxGrids();
        ++currentOrderGrid;
        if(currentOrderGrid < maxGrids) {
            Form form = formGroup.getGridByOrder(currentOrderGrid);
            textViewTitle
                    .setText(TextUtil.putInterpolationString(form.getTitle()));
            createGridView(form);
        }else{
            currentOrderGrid = --currentOrderGrid;
        }
        updateTextViewAndButtonsCurrentGrid();
    }

    /**
     * Clique do botão de confirmar. Aborta caso a validação dos dados falhe
     */
    private void onClickConfirm() {
        // The confirmation dialog opens only if all validations pass.
        if (isValidationOk()) {
            showDialogToConfirm();
        }
    }

    /**
     * Checks run in this order: required fields of the current page, required fields of the pages
     * after it using the stored task values, then formats on every page. Pages before the current
     * one are covered only by the format check.
     */
    private boolean isValidationOk() {
        boolean isValid;
        try {
            validateCurrentGrid();
            // Só valida o required field dos grids seguintes à grid corrente
            validateRequiredFieldNextGrid();
            isValid = validateEditTextPattern();
        } catch (FieldsNotFilledException e) {
            isValid = false;
            showErrorRequiredField();
        }
        return isValid;
    }

    /**
     * Valida formatação de todas as grids
     *
     */
    private boolean validateEditTextPattern() {
        // Checks every page, not just the visible one. The check stops at the first invalid line,
        // and the outer loop condition then ends the page loop too.
        boolean validationIsOk = true;
        int maxGrids = formGroup.getMaxGrids();
        for (int i = 0; i < maxGrids && validationIsOk; i++) {
            Form gridForm = formGroup.getGridByOrder(i);
            Map<Integer, List<Cell>> mapCell = gridForm.getMapCell();
            for (Integer numLine : createSortedLine(mapCell.keySet())) {
                validationIsOk = isLineOk(mapCell, numLine);
                if (!validationIsOk) {
                    break;
                }
            }
        }
        return validationIsOk;
    }

    /**
     * The whole line is checked even after a failure, so isAValidValue is called on every valuable
     * cell in it. Cells that are not valuable are ignored.
     */
    private boolean isLineOk(final Map<Integer, List<Cell>> mapCell, final Integer numLine) {
        boolean lineIsOk = true;
        List<Cell> gridLine = mapCell.get(numLine);
        for (Cell cell : gridLine) {
            if (cell instanceof CellValuable) {
                if (!((CellValuable) cell).isAValidValue()) {
                    lineIsOk = false;
                }
            }
        }
        return lineIsOk;
    }

    /**
     * The same alert is shown whether the missing field is on the current page or on a later one.
     */
    private void showErrorRequiredField() {
        DialogBuilder.createDialogAlert(this,
                R.string.task_required_field_in_other_grids,
                R.string.task_required_field, null);
    }

    /**
     * Caso a grid tenha dados inválidos, uma exceção será iniciada.
     */
    private void validateCurrentGrid() {
        // Only the page at currentOrderGrid is checked here.
        Form currentGrid = formGroup.getGridByOrder(currentOrderGrid);
        List<String> dataInvalidList = currentGrid
                .performValidationsAndGetLabelsFailedOnValidation();
        if (!dataInvalidList.isEmpty()) {
            throw new FieldsNotFilledException();
        }
    }

    /**
     * Método que realiza a leitura de todas as grids próximas. E ponto de validação caso a grid não tenha sido
     * preenchida. <br/><br/>
     * Quando a grid ainda não visualizada e for do tipo required, enviará uma exceção.
     */
    private void validateRequiredFieldNextGrid() {
        int maxGrids = formGroup.getMaxGrids();
        boolean isValidationOk = true;
        // Checks only the pages after the current one, each against the task's stored values
        // (retrieveFormValues is rebuilt on every pass), and stops at the first failing page. On
        // the last page the loop does not run.
        for (int i = currentOrderGrid + 1; i < maxGrids && isValidationOk; i++) {
            Form nextGrid = formGroup.getGridByOrder(i);
            isValidationOk = nextGrid
                    .performValidationsRequiredField(retrieveFormValues());
        }
        if (!isValidationOk) {
            throw new FieldsNotFilledException();
        }
    }

    /**
     * On confirm, the current page is saved and the status key is removed, so the next open of the
     * same task step counts as started again. The workflow then proceeds. Cancel only closes the
     * dialog.
     */
    private void showDialogToConfirm() {
        DialogBuilder.createDialogDecision(this, R.string.app_name,
                R.string.finish_confirm, new DialogBuilder.ButtonCallback() {

                    @Override
                    protected void onPositive(DialogInterface dialog) {
                        dialog.dismiss();
                        saveCurrentGridAnswers();
                        cleanGridPreferences();
                        proceedWorkflow();
                    }

                    @Override
                    protected void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
    }

    protected void proceedWorkflow() {
        // Every form variable is passed, with "" for any that have no value, and the step is then
        // executed with this activity.
        HashMap<String, String> values = retrieveFormValues();
        formStep.setUpdateVars(values);
        formStep.executeCurrentStep(this);
    }

    private void saveCurrentGridAnswers() {
        // Only the current page's values are merged. They overwrite task variables with the same
        // names, and then the whole task is saved.
        Form currentForm = formGroup.getGridByOrder(currentOrderGrid);
        HashMap<String, String> varValues = currentForm.generateVarValues();
        Task task = getTask();
        task.getVariableMap().putAll(varValues);
        RepositoryFactory.getInstance().createTaskRepository().save(task);
    }

    /**
     * Atualiza o índice da grid corrente, esconde __botão voltar__ na primeira página e __avançar__ na última tela
     */
    private void updateTextViewAndButtonsCurrentGrid() {
        // The page number is shown one-based. With 3 pages at index 2 the text is "3" and next is
        // hidden. With one page the navigation buttons and the paginator are hidden.
        int currentGrid = currentOrderGrid;
        int maxGrids = formGroup.getGrids().size();

        textViewCurrentGrid.setText(String.valueOf(currentGrid + 1));
        // Resets both buttons first, so a button hidden on the previous page shows again.
        showAllButtons();

        if(maxGrids == 1){
            navigationButtonsViewLayout.setVisibility(View.GONE);
            linearGridPaginator.setVisibility(View.GONE);
        }else{
            navigationButtonsViewLayout.setVisibility(View.VISIBLE);
            if(currentOrderGrid == 0){
                // INVISIBLE rather than GONE keeps the button's space in the layout. Index 0 is
                // checked first, so on a multi-page form only one button is hidden at a time.
                buttonBack.setEnabled(false);
                buttonBack.setVisibility(View.INVISIBLE);
            }else if(currentOrderGrid == maxGrids - 1){
                buttonNext.setEnabled(false);
                buttonNext.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showAllButtons() {
        buttonBack.setEnabled(true);
        buttonNext.setEnabled(true);
        buttonBack.setVisibility(View.VISIBLE);
        buttonNext.setVisibility(View.VISIBLE);
    }

    /**
     * Quando o formulário ainda está no status inicial, limpa o valor já gravado das variáveis dos campos
     * valuable marcados para limpar o valor antigo.
     */
    private void checkIfNecessaryCleanFieldsGridView() {
        // Clears only while the stored status is STARTED, which includes the case where no entry
        // exists.
        if (isOnGridStatusStarted()) {
            cleanValueCellIfNecessary();
        }
    }

    /**
     * Walks every page and every line in ascending order, not just the current page.
     */
    private void cleanValueCellIfNecessary() {
        for (int gridOrder = 0; gridOrder < formGroup.getGrids().size(); gridOrder++) {
            Form gridForm = formGroup.getGridByOrder(gridOrder);
            Map<Integer, List<Cell>> mapCell = gridForm.getMapCell();
            for (Integer linha : createSortedLine(mapCell.keySet())) {
                List<Cell> lineCells = mapCell.get(linha);
                cleanOldValue(lineCells);
            }
        }
    }

    /**
     * Only variables already present in the task map are set to ""; absent variables are not
     * added.
     */
    private void cleanOldValue(List<Cell> lineCells) {
        for (Cell cell : lineCells) {
            if (cell instanceof CellValuable) {
                CellValuable cellValuable = (CellValuable) cell;
                if (cellValuable.isCleanOldValue()) {
                    if(getTask().getVariableMap().containsKey(cellValuable.getVarName())){
                        getTask().getVariableMap().put(cellValuable.getVarName()
                                , "");
                    }
                }
            }
        }
    }

    private boolean isOnGridStatusStarted() {
        return getStatusGrid() == STATUS_GRID_STARTED;
    }

    private int getStatusGrid() {
        return getGridPreferences().getInt(getStringKeyGrid(), STATUS_GRID_STARTED);
    }

    private SharedPreferences getGridPreferences() {
        // A private preferences file named after the app package holds the status for every task
        // step.
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    protected void cleanGridPreferences() {
        // commit writes synchronously, so the removal has taken effect before proceedWorkflow
        // runs.
        getGridPreferences().edit().remove(getStringKeyGrid()).commit();
    }

    private void setGridInProgress() {
        storeGridStatus(STATUS_GRID_IN_PROGRESS);
    }

    /**
     * Writes the status synchronously under the current task step's key.
     */
    private void storeGridStatus(int status) {
        SharedPreferences.Editor editor = getGridPreferences().edit();
        editor.putInt(getStringKeyGrid(), status);
        editor.commit();
    }

    private boolean isMenuDrawerVisible() {
        // This tracks the visibility of the layoutDrawer view, not whether the DrawerLayout is
        // open.
        return layoutDrawer.getVisibility() == View.VISIBLE;
    }

    /**
     * Válida as rule da grid e valida se o valor digitado a regra será aplicada
     *
     * @param cell Campo da grid
     */
    private void validateRules(final CellValuable cell) {
        // Only rules of the current page whose target equals the changed cell's variable apply. If
        // the condition holds, the action is applied to the dependent cells; otherwise it is
        // undone. For example, a rule on target x of type 2 with expected "S", action 3 and
        // dependency y: x="S" calls actionActionDisappear(false) on y, and x="N" calls it with
        // true.
        Form form = formGroup.getGridByOrder(currentOrderGrid);
        List<GridRule> rules = form.getRules();
        for (GridRule rule : rules) {
            String varNameTarget = rule.getVarNameTarget();
            String cellVarName = cell.getVarName();
            String valueCell = cell.getValue();
            boolean isRuleOnChangedCell = varNameTarget
                    .equals(cellVarName);
            if (isRuleOnChangedCell) {
                int actionRule = rule.getAction();
                List<String> dependentVarNames = rule.getVarDependencies();
                if (hasToApplyRule(rule, valueCell)) {
                    changeCellStatus(actionRule, dependentVarNames, false);
                } else {
                    changeCellStatus(actionRule, dependentVarNames, true);
                }
            }
        }
    }

    private boolean hasToApplyRule(final GridRule gridRule, final String cellValue) {
        String valueRuleExpected = gridRule.getValueExpected();
        int validationType = gridRule.getValidationType();
        // 1: valor vazio, 2: igual ao esperado, 3: diferente do esperado
        switch (validationType) {
            case 1:
                return hasToApplyValueEmpty(cellValue);
            case 2:
                return hasToApplyByExpectedValueRule(valueRuleExpected, cellValue);
            case 3:
                return !hasToApplyByExpectedValueRule(valueRuleExpected, cellValue);
            default:
                return false;
        }
    }

    private boolean hasToApplyValueEmpty(final String cellValue) {
        // Null or whitespace-only counts as empty, for example "  " gives true.
        return cellValue == null || cellValue.trim().length() == 0;
    }

    private boolean hasToApplyByExpectedValueRule(final String ruleExpectedValue,
                                                   final String value) {
        // Both null gives true. A null expected value with a non-null value throws
        // NullPointerException, which is caught and gives false. Type 3 negates the result, so two
        // nulls do not apply a "different" rule.
        if (ruleExpectedValue == null && value == null) {
            return true;
        }
        try {
            return ruleExpectedValue.equals(value);
        } catch (NullPointerException e) {
            return false;
        }
    }

    private void changeCellStatus(final int ruleAction, final List<String> cellsVars,
                                  final boolean undo) {
        // Only dependent cells found on the current page are changed, and an unknown action code
        // changes nothing. The undo flag is passed straight to the cell's action method.
        Form currentGrid = formGroup.getGridByOrder(currentOrderGrid);
        List<Cell> dependentCells = currentGrid.getCellByNames(cellsVars);
        // 1: habilitar, 2: desabilitar, 3: esconder
        for (Cell dependentCell : dependentCells) {
            switch (ruleAction) {
                case 1:
                    dependentCell.actionEnabled(undo);
                    break;
                case 2:
                    dependentCell.actionDisable(undo);
                    break;
                case 3:
                    dependentCell.actionActionDisappear(undo);
                    break;
            }
        }
    }
}
