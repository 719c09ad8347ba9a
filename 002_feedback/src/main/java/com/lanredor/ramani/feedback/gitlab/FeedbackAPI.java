/*
 * Wraps a GitLab client session for in-app feedback: one of the two accessGitlab overloads must
 * succeed first, because it stores the shared gitlabAPI connection that every other method uses.
 * The connection can come from a private token or from a username/password exchange against the
 * server's OAuth token endpoint. The remaining methods create, close, reopen and list issues, add
 * and read issue comments, and check users and project membership. They report failure by
 * returning null or false after printing the stack trace, never by throwing a checked exception.
 */
package com.lanredor.ramani.feedback.gitlab;

import android.content.Context;

import com.lanredor.ramani.feedback.util.NetworkUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.TokenType;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectMember;
import org.gitlab.api.models.GitlabUser;
import org.json.JSONObject;

public class FeedbackAPI {
    private final static String TAIL_OAUTH_TOKEN = "/oauth/token";

    private GitlabAPI gitlabAPI;
    private final Context context;
    private String gitlabURL;

    public FeedbackAPI(Context context, String gitlabURL) {
        this.context = context;
        this.gitlabURL = gitlabURL;
    }

    public GitlabAPI getGitlabAPI() {
        return gitlabAPI;
    }

    /**
     * Success depends only on whether connect hands back a non-null client, so a true result does
     * not show the token was accepted by the server.
     */
    public boolean accessGitlab(String privateToken) {
        gitlabAPI = GitlabAPI.connect(gitlabURL, privateToken);
        if (gitlabAPI != null) {
            return true;
        }
        return false;
    }

    /**
     * Uses the OAuth password grant: posts the form, reads access_token from the JSON reply and
     * connects with it as an access token. Any failure, such as a network error or a reply without
     * that field, resets gitlabAPI to null so later calls see no session.
     */
    public boolean accessGitlab(String username, String password) {
        try {
            RequestBody body = new FormBody.Builder()
                    .add("grant_type", "password")
                    .add("username", username)
                    .add("password", password)
                    .build();
            String result = NetworkUtils.sendRequest(gitlabURL + TAIL_OAUTH_TOKEN, body).string();
            gitlabAPI = GitlabAPI.connect(gitlabURL, new JSONObject(result).getString("access_token"), TokenType.ACCESS_TOKEN);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            gitlabAPI = null;
        }
        return false;
    }


    /**
     * Create a new issue in the project with the given title, description and label. This new issue will be assigned to a specific user.
     */
    public GitlabIssue createIssue(int projectID, int IDUserToAssignee, String label, String description, String title) {
        // The only method that checks for a missing session; it returns null both when not
        // connected and when the call fails.
        if (gitlabAPI != null) {
            try {
                return gitlabAPI.createIssue(projectID, IDUserToAssignee, null, label, description, title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public GitlabIssue closeIssue(int projectID, int issueIID) {
        try {
            // Close and reopen send the same zero and null arguments; only the action differs.
            return gitlabAPI.editIssue(projectID, issueIID, 0, 0, null, null, null, GitlabIssue.Action.CLOSE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public GitlabIssue reopenIssue(int projectID, int issueIID) {
        try {
            return gitlabAPI.editIssue(projectID, issueIID, 0, 0, null, null, null, GitlabIssue.Action.REOPEN);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get list of issues of the project with the given ProjectID
     */
    public List<GitlabIssue> getIssuesFromProject(int projectID) {
        List<GitlabIssue> gitlabIssueList;

        try {
            GitlabProject gitlabProject = gitlabAPI.getProject(projectID);
            // A missing project and an IOException both produce null, so callers cannot tell them
            // apart.
            if (gitlabProject == null)
                return null;
            gitlabIssueList = gitlabAPI.getIssues(gitlabProject);

        } catch (IOException e) {
            e.printStackTrace();
            gitlabIssueList = null;
        }
        return gitlabIssueList;
    }

    public GitlabNote addCommentOnIssue(int projectID, int issueIID, String message) {
        try {
            return gitlabAPI.createNote(projectID, issueIID, message);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<GitlabNote> getCommentListFromIssue(int projectID, int issueIID) {
        List<GitlabNote> gitlabNoteList;
        try {
            GitlabIssue gitlabIssue = gitlabAPI.getIssue(projectID, issueIID);
            // Puts the caller's project-scoped IID into the issue's id field before it is passed
            // to getNotes.
            gitlabIssue.setId(issueIID);
            gitlabNoteList = gitlabAPI.getNotes(gitlabIssue);
        } catch (IOException e) {
            e.printStackTrace();
            gitlabNoteList = null;
        }

        return gitlabNoteList;
    }


    public boolean checkExistingUser(String usernameOrEmail) {
        try {
            List<GitlabUser> list = gitlabAPI.findUsers(usernameOrEmail);
            // True for any non-empty search result; an empty list or an IOException gives false.
            if (list.size() > 0) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean checkMembershipOfProject(int projectID, String username) {
        try {
            List<GitlabProjectMember> list = gitlabAPI.getProjectMembers(projectID);
            for (GitlabProjectMember member : list) {
                // Usernames are compared without regard to case, so "Alice" matches "alice".
                if (member.getUsername().equalsIgnoreCase(username))
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
