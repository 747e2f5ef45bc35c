package com.alteren.osmobile.model;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Values of a task's global script variables, kept between steps.
 */
public class GlobalVariables implements EntitiePersistable {

    private static final long serialVersionUID = 6385029412395784412L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    private int taskNumber;
    @SaveAsBytes
    private HashMap<VariableProperty, String> globalScriptVariables = new HashMap<>();

    public GlobalVariables() {
    }

    public GlobalVariables(int taskNumber, HashMap<VariableProperty, String> globalScriptVariables) {
        this.taskNumber = taskNumber;
        this.globalScriptVariables = globalScriptVariables;
    }

    /**
     * True once the record has been stored, that is, when it was read from the database.
     */
    public boolean isDataSaved() {
        return id != null;
    }

    public HashMap<VariableProperty, String> getGlobalScriptVariables() {
        return globalScriptVariables;
    }

    public void setGlobalScriptVariables(HashMap<VariableProperty, String> globalScriptVariables) {
        this.globalScriptVariables = globalScriptVariables;
    }

    /**
     * A variable's name and kind: type 1 is a plain value, type 2 a comma separated array. Equal
     * names are the same variable, whatever the type.
     */
    public static class VariableProperty implements Serializable {

        private static final long serialVersionUID = -2650215329871245377L;

        private String name;
        private int type;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VariableProperty that = (VariableProperty) o;
            return name != null ? name.equals(that.name) : that.name == null;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }
}
