/*
 * Stand-in for the PLM platform's fetch answer: one hit per fetched object.
 */
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer {
    public List<JSONHit> results = new ArrayList<>();
}
