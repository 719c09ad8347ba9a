/*
 * Tests FeedbackAPI against a server started by GitlabStandIn.start(). Before each test the server
 * is seeded with the admin root, a plain user alice who owns the project, and a plain user Bob.
 * Every API call runs on one background executor, as network calls on Android must. Calls made
 * before sign-in return null or false. User and membership lookups return false when alice is
 * signed in and give real answers when root is signed in.
 */
package com.lanredor.ramani.feedback.gitlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.gitlab.api.models.GitlabAccessLevel;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabNote;
import org.gitlab.api.models.GitlabProject;
import org.gitlab.api.models.GitlabUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gitlab.GitlabStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAPITest {

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private GitlabStandIn gitlab;
    private FeedbackAPI api;
    /**
     * These are the ids the server gave Bob's account and the maps project, passed below as
     * assignee and project ids.
     */
    private int bob, project;

    /** Runs a call off the main thread, as an app does with network calls. */
    private <T> T off(Callable<T> call) throws Exception {
        // Waits up to 30 seconds; a timeout or an exception thrown in the call comes back as an
        // exception that fails the test.
        return background.submit(call).get(30, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        gitlab = GitlabStandIn.start();
        gitlab.addUser("root", "admin-pw", true);
        gitlab.addUser("alice", "secret", false);
        bob = gitlab.addUser("Bob", "pw", false);
        project = gitlab.addProject("maps", "alice");
        api = new FeedbackAPI(RuntimeEnvironment.getApplication(), gitlab.url());
    }

    @After
    public void tearDown() {
        gitlab.stop();
        // Stops the server and the executor after each test, so the next setUp starts from fresh
        // accounts.
        background.shutdown();
    }

    @Test
    public void signInWithATokenOrAPassword() throws Exception {
        // A wrong password returns false and leaves no API object. A private token signs in too
        // and replaces the earlier user.
        assertFalse(off(() -> api.accessGitlab("alice", "wrong")));
        assertNull(api.getGitlabAPI());
        assertTrue(off(() -> api.accessGitlab("alice", "secret")));
        assertEquals("alice", off(() -> api.getGitlabAPI().getUser().getUsername()));
        assertTrue(off(() -> api.accessGitlab(gitlab.privateToken("Bob"))));
        assertEquals("Bob", off(() -> api.getGitlabAPI().getUser().getUsername()));
    }

    @Test
    public void issuesAndCommentsReachTheServer() throws Exception {
        // Without a sign-in, createIssue returns null.
        assertNull(off(() -> api.createIssue(project, bob, "bug", "The sea is red", "Wrong colour")));
        off(() -> api.accessGitlab("alice", "secret"));
        GitlabIssue issue = off(() -> api.createIssue(project, bob, "bug", "The sea is red", "Wrong colour"));
        // held is the server's own map for the issue, so the state checks below see closeIssue and
        // reopenIssue take effect on the server.
        Map<String, Object> held = gitlab.issues(project).get(0);
        assertEquals(Arrays.asList("bug"), held.get("labels"));
        assertEquals(bob, ((Map<?, ?>) held.get("assignee")).get("id"));
        assertEquals(1, off(() -> api.getIssuesFromProject(project)).size());
        // A project id the server does not know gives null rather than an empty list.
        assertNull(off(() -> api.getIssuesFromProject(999)));
        off(() -> api.closeIssue(project, issue.getIid()));
        assertEquals("closed", held.get("state"));
        off(() -> api.reopenIssue(project, issue.getIid()));
        assertEquals("opened", held.get("state"));

        off(() -> api.addCommentOnIssue(project, issue.getIid(), "Seen on the demo map"));
        List<GitlabNote> notes = off(() -> api.getCommentListFromIssue(project, issue.getIid()));
        assertEquals("Seen on the demo map", notes.get(0).getBody());
    }

    @Test
    public void onlyAnAdminLooksUpUsersAndMembers() throws Exception {
        off(() -> api.accessGitlab("alice", "secret"));
        // As alice, the user and membership lookups return false even for names that exist; alice
        // still owns the project.
        assertFalse(off(() -> api.isUserExists("bob")));
        assertFalse(off(() -> api.isMembershipOfProject(project, "alice")));
        assertTrue(off(() -> api.isOwnedProject(project)));

        off(() -> api.accessGitlab("root", "admin-pw"));
        // As root, bob finds Bob and ALICE matches alice, so both lookups ignore case here. Bob is
        // not yet a member, and root does not own the project.
        assertTrue(off(() -> api.isUserExists("bob")));
        assertFalse(off(() -> api.isUserExists("carol")));
        assertTrue(off(() -> api.isMembershipOfProject(project, "ALICE")));
        assertFalse(off(() -> api.isMembershipOfProjectByUserID(project, bob)));
        assertFalse(off(() -> api.isOwnedProject(project)));
    }

    @Test
    public void anAdminAssignsMembersAndRegistersUsers() throws Exception {
        GitlabProject maps = new GitlabProject();
        maps.setId(project);
        GitlabUser user = new GitlabUser();
        user.setId(bob);
        off(() -> api.accessGitlab("alice", "secret"));
        assertFalse(off(() -> api.assignUserToProject(maps, user, GitlabAccessLevel.Developer)));

        off(() -> api.accessGitlab("root", "admin-pw"));
        assertTrue(off(() -> api.assignUserToProject(maps, user, GitlabAccessLevel.Developer)));
        // Bob's membership comes after the project's first member, at index 1.
        assertEquals(30, gitlab.members(project).get(1).get("access_level"));
        // Assigning an existing member again returns true, but it adds no second membership and
        // keeps the level that was set first.
        assertTrue(off(() -> api.assignUserToProject(maps, user, GitlabAccessLevel.Master)));
        assertEquals(2, gitlab.members(project).size());
        assertEquals(30, gitlab.members(project).get(1).get("access_level"));

        // Builds the platform's default trust manager and a TLS context from it;
        // registerNewUserUser takes both.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) trust.getTrustManagers()[0];
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        assertTrue(off(() -> api.registerNewUserUser("carol", "carol@example.org", "Carol", "pw3", trustManager, tls)));
        assertTrue(off(() -> api.isUserExists("carol")));
        // Registering the same username a second time returns false, and the new account can sign
        // in with its password.
        assertFalse(off(() -> api.registerNewUserUser("carol", "carol@example.org", "Carol", "pw3", trustManager, tls)));
        assertTrue(off(() -> api.accessGitlab("carol", "pw3")));
    }
}
