package com.lanredor.ramani.feedback.model;

/**
 * What the user sent from the feedback dialog.
 */
public class FeedbackItem {

    public String title;
    public String description;
    /**
     * The checked type's position in the dialog's type group; 0 when none is checked.
     */
    public int feedbackType;
    /**
     * The saved screenshot with the user's drawing.
     */
    public String imagePath;
}
