/*
 * Holds one option's from, to and id strings plus its list of Stage objects, all in public fields.
 */
package com.zalvira.wearei3.dataobjects;

import java.util.ArrayList;
import java.util.List;

public class Option {

    public String _from;
    public String _to;
    public String _id;
    public List<Stage> _stages;

    /**
     * Starts from an empty ArrayList so stages can be added later through _stages.
     */
    public Option(String from, String to, String id) {
        this(from, to, id, new ArrayList<Stage>());
    }

    public Option(String from, String to, String id, List<Stage> stages) {
        _from = from;
        _to = to;
        _id = id;
        // The list is stored by reference, so later changes by the caller show here.
        _stages = stages;
    }

    public String toString() {
        return String.format("%s", this._id);
    }

}
