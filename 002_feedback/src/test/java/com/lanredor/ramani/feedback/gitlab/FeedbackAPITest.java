package com.lanredor.ramani.feedback.gitlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabNote;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gitlab.GitlabStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAPITest {

    /**
     * A single thread, so the calls in a test run one after another in the order they are
     * submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private GitlabStandIn gitlab;
    private FeedbackAPI api;
    private int bob, project;

    /** Runs a call off the main thread, as an app does with network calls. */
    private <T> T off(Callable<T> call) throws Exception {
        // Waits at most 30 seconds; an exception thrown by the call comes back wrapped in an
        // ExecutionException.
        return background.submit(call).get(30, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        gitlab = GitlabStandIn.start();
        gitlab.addUser("alice", "secret", false);
        // addUser returns the new user's id, which is used later as the issue assignee.
        bob = gitlab.addUser("Bob", "pw", false);
        project = gitlab.addProject("maps", "alice");
        api = new FeedbackAPI(RuntimeEnvironment.getApplication(), gitlab.url());
    }

    @After
    public void tearDown() {
        gitlab.stop();
        background.shutdown();
    }

    @Test
    public void signInWithATokenOrAPassword() throws Exception {
        assertFalse(off(() -> api.accessGitlab("alice", "wrong")));
        // A failed sign-in leaves no client, so getGitlabAPI returns null.
        assertNull(api.getGitlabAPI());
        assertTrue(off(() -> api.accessGitlab("alice", "secret")));
        assertEquals("alice", off(() -> api.getGitlabAPI().getUser().getUsername()));
        // Signing in with Bob's private token replaces the password session, and the client then
        // acts as Bob.
        assertTrue(off(() -> api.accessGitlab(gitlab.privateToken("Bob"))));
        assertEquals("Bob", off(() -> api.getGitlabAPI().getUser().getUsername()));
    }

    @Test
    public void issuesAreCreatedListedClosedAndReopened() throws Exception {
        // Before any sign-in, createIssue returns null.
        assertNull(off(() -> api.createIssue(project, bob, "bug", "The sea is red", "Wrong colour")));
        off(() -> api.accessGitlab("alice", "secret"));
        GitlabIssue issue = off(() -> api.createIssue(project, bob, "bug", "The sea is red", "Wrong colour"));
        // The same held map is read again after closing and reopening, so it is expected to follow
        // the issue's state.
        Map<String, Object> held = gitlab.issues(project).get(0);
        assertEquals("Wrong colour", held.get("title"));
        assertEquals(Arrays.asList("bug"), held.get("labels"));
        assertEquals(bob, ((Map<?, ?>) held.get("assignee")).get("id"));

        List<GitlabIssue> listed = off(() -> api.getIssuesFromProject(project));
        assertEquals(1, listed.size());
        assertEquals(issue.getIid(), listed.get(0).getIid());
        // An unknown project id returns null rather than an empty list.
        assertNull(off(() -> api.getIssuesFromProject(999)));

        // Issues are closed and reopened by their project-level iid.
        assertEquals("closed", off(() -> api.closeIssue(project, issue.getIid())).getState());
        assertEquals("closed", held.get("state"));
        assertEquals("opened", off(() -> api.reopenIssue(project, issue.getIid())).getState());
        assertEquals("opened", held.get("state"));
    }

    @Test
    public void commentsAreAddedAndListed() throws Exception {
        off(() -> api.accessGitlab("alice", "secret"));
        GitlabIssue issue = off(() -> api.createIssue(project, bob, "bug", "The sea is red", "Wrong colour"));
        off(() -> api.addCommentOnIssue(project, issue.getIid(), "Seen on the demo map"));
        List<GitlabNote> notes = off(() -> api.getCommentListFromIssue(project, issue.getIid()));
        assertEquals(1, notes.size());
        assertEquals("Seen on the demo map", notes.get(0).getBody());
    }

    @Test
    public void usersAndMembersAreFound() throws Exception {
        off(() -> api.accessGitlab("alice", "secret"));
        assertTrue(off(() -> api.checkExistingUser("bob")));
        assertFalse(off(() -> api.checkExistingUser("carol")));
        assertTrue(off(() -> api.checkMembershipOfProject(project, "ALICE")));
        // Bob exists but is not a member of alice's project.
        assertFalse(off(() -> api.checkMembershipOfProject(project, "Bob")));
    }
}
