package com.jalravia.security.model;

/**
 * A question of a checklist's "CheckListQuestions" array. Field names are the JSON keys.
 */
public class ChecklistTask {

    private String CheckListQuestionId;
    private String Name;
    private String CheckListQuestionCategoryName;

    public String getCheckListQuestionId() {
        return CheckListQuestionId;
    }

    public String getName() {
        return Name;
    }

    public String getCheckListQuestionCategoryName() {
        return CheckListQuestionCategoryName;
    }
}
