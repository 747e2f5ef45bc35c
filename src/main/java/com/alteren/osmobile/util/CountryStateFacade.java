/*
 * Holds fixed lists of Brazilian and Colombian states, built once in the constructor and stored in
 * a map keyed by the BRAZIL and COLOMBIA ids. getInstance hands out one lazily created shared
 * instance. The lookup methods return a stored list by numeric id or by ISO code. State is a
 * serializable acronym and name pair whose equality and hash use both fields.
 */
package com.alteren.osmobile.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class facade para expor os estados de paises cadastrados
 */
public class CountryStateFacade {
    public static final String BRAZIL_ISO = "BR";
    /**
     * The ISO codes are compared only in getStatesByCountry(String); the numeric ids below are the
     * map keys.
     */
    public static final String COLOMBIA_ISO = "COL";

    public static final int BRAZIL = 1;
    public static final int COLOMBIA = 2;

    private static CountryStateFacade instance;

    /**
     * Maps a country id to its list; both lists are put here in the constructor and not replaced
     * afterwards.
     */
    private HashMap<Integer, List<State>> hashMapStates;
    public CountryStateFacade(){
        hashMapStates = new HashMap<>();

        // Callers receive the states in this insertion order.
        List<State> stateColombiaList =  new ArrayList<>();
        stateColombiaList.add(createState("AM", "Amazonas"));
        stateColombiaList.add(createState("ANT", "Antioquia"));
        stateColombiaList.add(createState("ARA", "Arauca"));
        stateColombiaList.add(createState("ATL", "Atlántico"));
        stateColombiaList.add(createState("BOL", "Bolívar"));
        stateColombiaList.add(createState("BOY", "Boyacá"));
        stateColombiaList.add(createState("CAL", "Caldas"));
        stateColombiaList.add(createState("CAQ", "Caquetá"));
        stateColombiaList.add(createState("CAS", "Casanare"));
        stateColombiaList.add(createState("CAU", "Cauca"));
        stateColombiaList.add(createState("CES", "Cesar"));
        stateColombiaList.add(createState("CHO", "Chocó"));
        stateColombiaList.add(createState("COR", "Córdoba"));
        stateColombiaList.add(createState("CUN", "Cundinamarca"));
        stateColombiaList.add(createState("DC", "Distrito Capital"));
        stateColombiaList.add(createState("GUA", "Guainía"));
        stateColombiaList.add(createState("GUV", "Guaviare"));
        stateColombiaList.add(createState("HUI", "Huila"));
        stateColombiaList.add(createState("LAG", "La Guajira"));
        stateColombiaList.add(createState("MAG", "Magdalena"));
        stateColombiaList.add(createState("MET", "Meta"));
        stateColombiaList.add(createState("NAR", "Nariño"));
        stateColombiaList.add(createState("NSA", "Norte de Santander"));
        stateColombiaList.add(createState("PUT", "Putumayo"));
        stateColombiaList.add(createState("QUI", "Quindío"));
        stateColombiaList.add(createState("RIS", "Risaralda"));
        stateColombiaList.add(createState("SAP", "San Andrés y Providencia"));
        stateColombiaList.add(createState("SAN", "Santander"));
        stateColombiaList.add(createState("SUC", "Sucre"));
        stateColombiaList.add(createState("TOL", "Tolima"));
        stateColombiaList.add(createState("VAC", "Valle del Cauca"));
        stateColombiaList.add(createState("VAU", "Vaupés"));
        stateColombiaList.add(createState("VID", "Vichada"));
        hashMapStates.put(COLOMBIA, stateColombiaList);

        List<State> stateBrazilList =  new ArrayList<>();
        // Ordered by name, except the Federal District, which comes last.
        stateBrazilList.add(createState("AC", "Acre"));
        stateBrazilList.add(createState("AL", "Alagoas"));
        stateBrazilList.add(createState("AP", "Amapá"));
        // "AM" with "Amazonas" also appears in the Colombian list, so these two State objects are
        // equal and share a hash code; an acronym is unique only within one country.
        stateBrazilList.add(createState("AM", "Amazonas"));
        stateBrazilList.add(createState("BA", "Bahia"));
        stateBrazilList.add(createState("CE", "Ceará"));
        stateBrazilList.add(createState("ES", "Espírito Santo"));
        stateBrazilList.add(createState("GO", "Goiás"));
        stateBrazilList.add(createState("MA", "Maranhão"));
        stateBrazilList.add(createState("MT", "Mato Grosso"));
        stateBrazilList.add(createState("MS", "Mato Grosso do Sul"));
        stateBrazilList.add(createState("MG", "Minas Gerais"));
        stateBrazilList.add(createState("PA", "Pará"));
        stateBrazilList.add(createState("PB", "Paraíba"));
        stateBrazilList.add(createState("PR", "Paraná"));
        stateBrazilList.add(createState("PE", "Pernambuco"));
        stateBrazilList.add(createState("PI", "Piauí"));
        stateBrazilList.add(createState("RJ", "Rio de Janeiro"));
        stateBrazilList.add(createState("RN", "Rio Grande do Norte"));
        stateBrazilList.add(createState("RS", "Rio Grande do Sul"));
        stateBrazilList.add(createState("RO", "Rondônia"));
        stateBrazilList.add(createState("RR", "Roraima"));
        stateBrazilList.add(createState("SC", "Santa Catarina"));
        stateBrazilList.add(createState("SP", "São Paulo"));
        stateBrazilList.add(createState("SE", "Sergipe"));
        stateBrazilList.add(createState("TO", "Tocantins"));
        stateBrazilList.add(createState("DF", "Distrito Federal"));

        hashMapStates.put(BRAZIL, stateBrazilList);
    }

    public static CountryStateFacade getInstance(){
        // The instance is created on the first call and reused after that; the constructor is
        // public too, so calling new builds separate copies of the lists.
        if(instance == null){
            instance = new CountryStateFacade();
        }
        return instance;
    }

    public List<State> getBrazilStates(){
        return getStatesByCountry(BRAZIL);
    }

    public List<State> getColStates(){
        return getStatesByCountry(COLOMBIA);
    }

    public List<State> getStatesByCountry(int countryId){
        // Returns the stored list itself, so changes made by one caller are seen by every later
        // caller; an id other than 1 or 2 gives null.
        return hashMapStates.get(countryId);
    }

    public List<State> getStatesByCountry(String countryISO){
        // Only "BR" selects Brazil; "COL" and any other code, even an unknown one such as "AR",
        // get the Colombian list, and a null code throws NullPointerException.
        if(countryISO.equals(BRAZIL_ISO)){
            return getStatesByCountry(BRAZIL);
        }else{
            return getStatesByCountry(COLOMBIA);
        }
    }

    private State createState(String acronym, String name){
        return new State(acronym, name);
    }

    /**
     * Plain acronym and name pair; the no-argument constructor and setters allow building it field
     * by field, and the fixed serialVersionUID keeps serialized forms compatible while the fields
     * stay the same.
     */
    public static class State implements Serializable {

        private static final long serialVersionUID = -1498698255425044916L;
        private String acronym;
        private String name;

        public State(){}

        public State(String acronym, String name){
            this.acronym = acronym;
            this.name = name;
        }

        public String getAcronym() {
            return acronym;
        }

        public void setAcronym(String acronym) {
            this.acronym = acronym;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns only the name, so anything that shows a State through its string form
            // displays the full name, not the acronym.
            return name;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-based combination over the same two fields that equals compares,
            // with null counting as 0, so equal States always have equal hashes.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((acronym == null) ? 0 : acronym.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes means an instance of a subclass is never equal to a plain
            // State.
            if (getClass() != obj.getClass())
                return false;
            State other = (State) obj;
            // Two null acronyms count as equal; otherwise the acronyms must match by equals, and
            // the name below follows the same rule.
            if (acronym == null) {
                if (other.acronym != null)
                    return false;
            } else if (!acronym.equals(other.acronym))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }
    }
}
