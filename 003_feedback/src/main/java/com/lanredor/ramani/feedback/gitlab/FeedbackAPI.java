package com.lanredor.ramani.feedback.gitlab;

import android.content.Context;
import android.util.Log;

import com.lanredor.ramani.feedback.util.NetworkUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.TokenType;
import org.gitlab.api.models.GitlabAccessLevel;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabProjectMember;
import org.gitlab.api.models.GitlabUser;
import org.json.JSONObject;

/**
 * Wraps a GitlabAPI connection for issue, comment, user and membership calls. Call one of the
 * accessGitlab methods first, because only createIssue checks for a missing connection.
 */
public class FeedbackAPI {

    private final Context context;
    private String gitlabURL;
    private static final String TAIL_OAUTH_TOKEN = "/oauth/token";
    private GitlabAPI gitlabAPI;

    /*
     * Feedback APIs :
     *
     * 1. accessGitlab(String privateToken)
     * 2. accessGitlab(String username, String password)
     * 3. assignUserToProject(GitlabProject project, GitlabUser user, GitlabAccessLevel accessLevel)
     * 4. isMembershipOfProject(int projectID, String username)
     * 5. isUserExists(String usernameOrEmail)
     * 6. registerNewUserUser(String username, String email, String fullname, String password, X509TrustManager trustManager, SSLContext sslContext)
     * 7. addCommentOnIssue(int projectID, int issueIID, String message)
     * 8. getCommentListFromIssue(int projectID, int issueIID)
     * 9. createIssue(int projectID, int IDUserToAssignee, String label, String description, String title)
     * 10. getIssuesFromProject(int projectID)
     * 11. closeIssue(int projectID, int issueIID)
     * 12. reopenIssue(int projectID, int issueIID)
     * */

    public FeedbackAPI(Context context, String gitlabURL) {
        this.context = context;
        this.gitlabURL = gitlabURL;
    }

    public GitlabAPI getGitlabAPI() {
        return gitlabAPI;
    }

    /*
     * this method using static token
     * */
    public boolean accessGitlab(String privateToken) {
        gitlabAPI = GitlabAPI.connect(gitlabURL, privateToken);
        if (gitlabAPI != null) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * this method using dynamic token
     * */
    public boolean accessGitlab(String username, String password) {
        try {
            //request an OAuth access token with the password grant
            String resultjson;
            RequestBody formBody = new FormBody.Builder()
                    .add("grant_type", "password")
                    .add("username", username)
                    .add("password", password)
                    .build();

            // OAuth password grant. If the response has no access_token, getString throws, and the
            // method clears gitlabAPI and returns false.
            resultjson = NetworkUtils.sendRequest(gitlabURL + TAIL_OAUTH_TOKEN, formBody).string();

            gitlabAPI = GitlabAPI.connect(gitlabURL, new JSONObject(resultjson).getString("access_token"), TokenType.ACCESS_TOKEN);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared so that a failed login does not leave an earlier connection in use.
            gitlabAPI = null;
            return false;
        }
    }

    /*
     * create Issue
     * Parameter :
     * projectID        :   project ID      ex: 25
     * IDUserToAssignee :   user ID the issue is assigned to    ex: 60
     * label            :   label of Error              ex: Cache,GPS,Response Time, etc
     * description      :   description bring error
     * title            :   title Issue bring error
     * */
    public GitlabIssue createIssue(int projectID, int IDUserToAssignee, String label, String description, String title) {
        if (gitlabAPI != null) {
            try {
                return gitlabAPI.createIssue(projectID, IDUserToAssignee, null, label, description, title);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /*
     * closeIssue
     * the status from open to close
     * */
    public GitlabIssue closeIssue(int projectID, int issueIID) {
        // Only IOException is caught and turned into null. Other exceptions reach the caller.
        try {
            return gitlabAPI.editIssue(projectID, issueIID, 0, 0, null, null, null, GitlabIssue.Action.CLOSE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * reopenIssue
     * the status from close to reopen
     * */
    public GitlabIssue reopenIssue(int projectID, int issueIID) {
        try {
            return gitlabAPI.editIssue(projectID, issueIID, 0, 0, null, null, null, GitlabIssue.Action.REOPEN);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * get Issues from specific Project.
     * */
    public List<GitlabIssue> getIssuesFromProject(int projectID) {
        try {
            GitlabProject project = gitlabAPI.getProject(projectID);
            // An unknown project gives null, not an empty list.
            if (project == null) return null;
            return gitlabAPI.getIssues(project);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * add Instant Message on Issue
     * */
    public GitlabNote addCommentOnIssue(int projectID, int issueIID, String message) {
        try {
            return gitlabAPI.createNote(projectID, issueIID, message);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * get Comment List from Issue
     * */
    public List<GitlabNote> getCommentListFromIssue(int projectID, int issueIID) {
        try {
            GitlabIssue issue = gitlabAPI.getIssue(projectID, issueIID);
            // The issue's id is replaced with issueIID before getNotes, so the notes lookup uses
            // the number the caller passed.
            issue.setId(issueIID);
            return gitlabAPI.getNotes(issue);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * Check User by username or E-mail address on Gitlab server
     * */
    public boolean isUserExists(String usernameOrEmail) {
        try {
            // Only an admin connection searches. For any other connection the result is false,
            // even if the user exists.
            if (!gitlabAPI.getUser().isAdmin()) return false;
            List<GitlabUser> gitlabUsers = gitlabAPI.findUsers(usernameOrEmail);
            return gitlabUsers.size() > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Check membership of a user by username on a particular project
     * */
    public boolean isMembershipOfProject(int projectID, String username) {
        try {
            // Only an admin connection checks membership. Usernames are compared without regard to
            // case.
            if (gitlabAPI.getUser().isAdmin()) {
                List<GitlabProjectMember> memberships = gitlabAPI.getProjectMembers(projectID);
                if (memberships.size() > 0) {
                    for (GitlabProjectMember member : memberships) {
                        if (member.getUsername().equalsIgnoreCase(username))
                            return true;
                    }
                }
            }
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Check whether the project is one of the projects owned by the connected user
     * */
    public boolean isOwnedProject(int projectID) {
        try {
            if (gitlabAPI.getOwnedProjects().size() > 0) {
                for (GitlabProject project : gitlabAPI.getOwnedProjects()) {
                    // Compares the numeric project id.
                    if (project.getId() == projectID) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as isMembershipOfProject, but it compares member ids with userID and logs each member's
     * id and name at error level.
     */
    public boolean isMembershipOfProjectByUserID(int projectID, int userID) {
        try {
            if (gitlabAPI.getUser().isAdmin()) {
                List<GitlabProjectMember> memberships = gitlabAPI.getProjectMembers(projectID);
                //android log
                if (memberships.size() > 0) {
                    Log.e("memberships", "memberships size : " + memberships.size());
                    for (GitlabProjectMember member : memberships) {
                        Log.e("memberships", "id : " + member.getId());
                        Log.e("memberships", "name : " + member.getName());
                        if (userID == member.getId()) {
                            return true;
                        }
                    }
                }
            }
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Assign User to Project
     * GitlabProject project    : this parameter is for Project. Connect first
     * GitlabUser user          : this parameter is for gitlab user. Connect first
     * GitlabAccessLevel        : this parameter asign access user like Guest, Owner, etc.
     * Example  assignUserToProject(project,user,GitlabAccessLevel.Guest))
     * */
    public boolean assignUserToProject(GitlabProject project, GitlabUser user, GitlabAccessLevel accessLevel) {
        try {
            // An existing member returns true with no change, even if their current access level
            // differs from accessLevel.
            if (isMembershipOfProjectByUserID(project.getId(), user.getId())) return true;
            if (!gitlabAPI.getUser().isAdmin()) return false;
            GitlabProjectMember projectMember = gitlabAPI.addProjectMember(project, user, accessLevel);
            //check the member was added with the requested access level
            return projectMember.getAccessLevel() == accessLevel;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * method registering new User
     * */
    public boolean registerNewUserUser(String username, String email, String fullname, String password,
                                       X509TrustManager trustManager, SSLContext sslContext) {
        try {
            // Needs an admin connection. The admin's private token is sent in the form body.
            if (!gitlabAPI.getUser().isAdmin()) return false;
            RequestBody formBody = new FormBody.Builder()
                    .add("private_token", gitlabAPI.getUser().getPrivateToken())
                    .add("name", Objects.requireNonNull(fullname))
                    .add("username", username)
                    .add("email", email)
                    .add("password", password)
                    .build();

            String url = gitlabURL + "/api/v4/users?";
            // A separate client that uses the caller's TLS settings, two-minute connect, write and
            // read timeouts, and retry on connection failure.
            OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(true)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            response.close(); // only the status is read

            // Only a successful HTTP status counts, not e.g. a username already taken.
            if (response != null && response.isSuccessful()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
