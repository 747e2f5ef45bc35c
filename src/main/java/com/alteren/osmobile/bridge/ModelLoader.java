/*
 * Parses a line-based text model into a WorkflowRuntime. Each line is one record whose first
 * character picks its kind, and loadModel reads lines with getLine and fields with getChar, getInt
 * and getStr, which share the cursor fields. Activity fields build up in locals until the next 'A'
 * or the closing 'F' turns them into a step through createActivity, which first moves any ERRO
 * route into the error successor. Afterwards addBackRoutes adds "back" successors from backRoute,
 * and the runtime is built from the steps and the initial activity.
 */
package com.alteren.osmobile.bridge;

import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.Constants;
import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.Collection;
import java.util.HashMap;

public class ModelLoader implements Constants {
    
    /**
     * Returned by getChar only when no line is loaded; loadModel always loads one first, so end of
     * input appears as '\n' instead.
     */
    private static final char EOFCH = '\\';
    
    private static final String ROTA_ERRO = "ERRO";
    
    private StringBuffer input = new StringBuffer();
    
    private int inputCursor = 0;
    
    private String lastLine;
    
    private int lastCol;
    
    private char lastCh;

    private Workflow model;
    
    /**
     * Maps a parent step id to the child ids that get a "back" route to it; it is created by the
     * 'M' record and read by addBackRoutes, so the model needs an 'M' line.
     */
    private HashMap<Integer, Collection<Integer>> backRoute = null;

    public ModelLoader(String model) {
        input = new StringBuffer(model);
    }

	/**
	 * After the kind letter, one getChar skips a separator before the fields, and whatever follows
	 * the fields is dropped when the next line loads. Any exception is printed and rethrown
	 * wrapped in ModelLoaderException.
	 */
	public WorkflowRuntime loadModel(Workflow workflow) {
		String[] optionsList = null;
    	String title = null;
    	String variableName = null;
    	String options = null;
    	String script = null;
    	String json = null;
    	boolean useDefaultTitle = false;
    	boolean required = false;
        boolean synchronize = false;
        boolean sendVar = false;
        boolean reset = false;
    	int activityType = -1;
    	int activityID = -1;
    	int maxLength = -1;
        int inputMask = -1;
        boolean multiple = false;
    	int errCorrSuccessor = -1;
        int entryPoint = -1;
        int quantity = -1;
        boolean notEditable = false;
    	int index = -1;
    	int initialActivity = -1;

        try {
        	this.model = workflow;
			boolean firstActivity = true;
			boolean finished = false;
			HashMap<String, BasicStep> steps = null;
			String check = null;
			HashMap<String, String> checkList = null;
			HashMap<String, Integer> flux = null;
			// An 'F' record or any unknown record ends the model
			while (!finished) {
				// Past the end of input the line is empty, so getChar gives '\n', which reaches
				// the default case and ends the loop.
				getLine();
				getChar();
				BasicStep step;
				switch (lastCh) {
				case 'M':
					// Skips one integer, then reads the initial activity id and a step count used
					// only as the map's capacity; "M 1 3 12" gives initialActivity 3.
					getChar();
					getInt();
					initialActivity = getInt();
					int stepCount = getInt();
					steps = new HashMap<String, BasicStep>(stepCount);
                    backRoute = new HashMap<Integer, Collection<Integer>>();
					break;
				case 'C':
					getChar();
					getInt();
					break;
				case 'B':
					getChar();
					// An 'A' resets quantity to -1, so a 'B' only counts after the 'A' of its own
					// activity.
					quantity = getInt();
				 	break;
				case 'A':
					// Each new 'A' turns the fields gathered so far into a step keyed by its id as
					// a string; the first 'A' has nothing to close.
					if (firstActivity) {
						firstActivity = false;
					} else {
						step = createActivity(flux, optionsList, title, variableName, options, activityType, activityID, required, synchronize, sendVar, reset, useDefaultTitle, maxLength, inputMask, multiple, checkList, errCorrSuccessor, script, entryPoint, quantity, notEditable, json);
						steps.put(String.valueOf(step.getId()), step);
					}
					// Reads type, id, one ignored integer and the option count that sizes
					// optionsList; "A 2 15 0 3" gives type 2, id 15 and three slots. Every field
					// passed to createActivity is then reset.
					getChar();
                    activityType = getInt();
					activityID = getInt();
                    getInt();
					optionsList = new String[getInt()];
					flux = new HashMap<String, Integer>();
					checkList = new HashMap<String, String>();
					title = null;
					variableName = null;
					options = null;
					script = null;
					json = null;
                    useDefaultTitle = false;
					required = false;
                    synchronize = false;
                    sendVar = false;
                    reset = false;
					maxLength = -1;
                    inputMask = -1;
                    multiple = false;
					errCorrSuccessor = -1;
                    entryPoint = -1;
                    quantity = -1;
					notEditable = false;
					index = 0;
					break;
				case 'T':
					getChar();
					title = getStr();
					break;
				case 'V':
					getChar();
					variableName = getStr();
					break;
				case 'O':
					getChar();
					// Options fill slots in record order; more 'O' lines than the count from 'A'
					// throw and abort the load through the catch.
					optionsList[index] = getStr();
					index++;
					break;
				case 'R':
					getChar();
					// "R 7 OK" maps action "OK" to successor 7; a repeated action keeps the last
					// successor.
					int successorID = getInt();
					String action = getStr();
					flux.put(action, new Integer(successorID));
					break;
				case 'D':
					getChar();
					// check is not reset by 'A', so a value pairs with the latest 'E' even from an
					// earlier activity, and is dropped before any 'E'.
					if (check != null) {
						String value = getStr();
						checkList.put(check, value);
					}
					break;
				case 'E':
					getChar();
					check = getStr();
					break;
				case 'F':
					getChar();
					step = createActivity(flux, optionsList, title, variableName, options, activityType, activityID, required, synchronize, sendVar, reset, useDefaultTitle, maxLength, inputMask, multiple, checkList, errCorrSuccessor, script, entryPoint, quantity, notEditable, json);
					steps.put(String.valueOf(step.getId()), step);
					useDefaultTitle = false;
					finished = true;
					break;
				case 'Q':
					getChar();
					required = true;
					break;
                case 'U':
                    getChar();
                    useDefaultTitle = true;
                    break;
                case 'K':
                    getChar();
                    inputMask = getInt();
                    break;
                case 'L':
                    getChar();
                    maxLength = getInt();
                    break;
                case 'X':
                    getChar();
                    errCorrSuccessor = getInt();
                    break;
                case 'P':
                    getChar();
                    multiple = true;
                    break;
				case 'Y':
					getChar();
					synchronize = true;
					break;
				case 'W':
					getChar();
					reset = true;
					break;
				case 'Z':
					getChar();
					script = getStr();
					saveOldScriptIntoModel(script);
					break;
				case 'S':
					getChar();
					options = getStr();
					break;
				case 'J':
					getChar();
					json = getStr();
					break;
				case 'N':
					sendVar = true;
					break;
                case 'H':
                    getChar();
                    notEditable = true;
                    break;
                case 'G':
                    getChar();
                    entryPoint = getInt();
                    break;
                default:
                    getChar();
                    finished = true;
                    break;
				}
			}
			steps = addBackRoutes(steps);
			WorkflowRuntime workflowRuntime = new WorkflowRuntime(model, steps, initialActivity);
            workflowRuntime.fixSteps();
			return workflowRuntime;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new ModelLoaderException(exception);
        }
    }

    private BasicStep createActivity(HashMap<String, Integer> flux, String[] optionsList, String title, String variableName, String options, int activityType, int activityID, boolean required, boolean synchronize, boolean sendVar, boolean reset, boolean useDefaultTitle, int maxLength, int inputMask, boolean multiple, HashMap<String, String> checkList, int errCorrSuccessor, String script, int entryPoint, int quantity, boolean notEditable, String json) {

        errCorrSuccessor = treatErrorRoute(errCorrSuccessor, flux);

        OldStepData stepData = new OldStepData(flux, optionsList, title, variableName, options, activityType, activityID, required, synchronize, sendVar, reset, useDefaultTitle, maxLength, inputMask, multiple, checkList, errCorrSuccessor, script, entryPoint, quantity, notEditable, json);
        return OldStepFactory.createStep(stepData);
    }

    /**
     * Stores and saves the script through the workflow repository only when it is non-blank and
     * the model has none yet, so later scripts never replace it.
     */
    private void saveOldScriptIntoModel(String script) {
        if(script != null && script.trim().length() != 0) {
            boolean modelAlreadyHasAScript = !this.model.isOldScriptNull();
            if(!modelAlreadyHasAScript) {
                this.model.setOldMobileScript(script);
                RepositoryFactory.getInstance().createWorkflowRepository().save(this.model);
            }
        }
    }

    /**
     * Only when no 'X' successor was given (negative value), a route whose trimmed name equals
     * ERRO ignoring case becomes the error successor and leaves flux. Example: -1 with {"OK"=4, "
     * erro "=9} returns 9 and leaves {"OK"=4}; 5 returns 5 with flux untouched.
     */
    private int treatErrorRoute(int errCorrSuccessor, HashMap<String, Integer> flux) {
        String routeName = null;
        Integer successorID = null;

        if(errCorrSuccessor < 0) {
            for(String fluxName : flux.keySet()) {
                if(fluxName.trim().equalsIgnoreCase(ROTA_ERRO)) {
                    routeName = fluxName;
                    break;
                }
            }
            if(routeName != null) {
                successorID = flux.get(routeName);
                if(successorID != null) {
                    errCorrSuccessor =  successorID.intValue();
                    flux.remove(routeName);
                }
            }
        }

        return errCorrSuccessor;
    }

    /**
     * Copies from inputCursor up to and including the next '\n' into lastLine and moves the cursor
     * past it; the last line may lack '\n', and past the end the line is empty.
     */
    private void getLine() throws ModelLoaderException {
		StringBuffer line = new StringBuffer();
		int i = inputCursor;
		int nChars = 0;
		for (; i < input.length(); i++) {
			char Ch = input.charAt(i);
			nChars++;
			line.append(Ch);
			if (Ch == '\n')
				break;
		}
		lastLine = line.toString();
		inputCursor += nChars;
		lastCol = 0;
	}

    /**
     * Once lastLine is used up it keeps returning '\n' without moving, so the field readers always
     * stop at line end.
     */
    private void getChar() throws ModelLoaderException {
		if (lastLine == null) {
			lastCh = EOFCH;
		} else if (lastCol >= lastLine.length()) {
			lastCh = '\n';
		} else if (lastLine == null || lastLine.length() == 0) {
			lastCh = ' ';
		} else {
			lastCh = lastLine.charAt(lastCol++);
		}
	}

    /**
     * Reads an optional '-' and decimal digits from the next character; the first non-digit ends
     * the number and is consumed as the separator, so "-12 " gives -12. No digits give 0, and
     * overflow wraps.
     */
    private int getInt() throws ModelLoaderException {
		int n = 0;
		getChar();
		boolean negative = false;
		if (lastCh == '-') {
			getChar();
			negative = true;
		}
		while (Character.isDigit(lastCh)) {
			n = 10 * n + lastCh - '0';
			getChar();
		}
		if (negative)
			n *= -1;
		return n;
	}

    /**
     * Takes every remaining character up to '\n', spaces included; an empty rest gives "" and a
     * '\r' before '\n' stays in the value.
     */
    private String getStr() throws ModelLoaderException {
		StringBuffer str = new StringBuffer();
		getChar();
		while (lastCh != '\n') {
			str.append(lastCh);
			getChar();
		}
		return str.toString();
	}

    private void configureBackRoute(Integer uberStepId, Collection<Integer> children) {
        backRoute.put(uberStepId, children);
    }

    /**
     * Each child id other than -1 gets a "back" successor pointing to its parent id; a child id
     * with no parsed step makes the lookup null and the load fails.
     */
    private HashMap<String, BasicStep> addBackRoutes(HashMap<String, BasicStep> activitiesMap) {
        Collection<Integer> childrenIdentifiers = null;
        BasicStep childStep = null;
        for(Integer uberStepId : backRoute.keySet()) {
            childrenIdentifiers = backRoute.get(uberStepId);
            for(Integer childId : childrenIdentifiers) {
                if(childId.intValue() != -1) {
                    childStep = activitiesMap.get(String.valueOf(childId));
                    childStep.getSuccessor().put("back", uberStepId);
                }
            }
        }
        return activitiesMap;
    }
}
