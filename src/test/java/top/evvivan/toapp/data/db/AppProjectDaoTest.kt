/*
 * Runs one project through the DAO of a fresh database: insert, read by id, update, the list
 * queries and delete by id. A new project is expected to start as DRAFT. The completed-projects
 * query is checked only after the update to GENERATED, so that status is expected to count as
 * completed.
 */
package top.evvivan.toapp.data.db

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.evvivan.toapp.StandIn
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus

@RunWith(RobolectricTestRunner::class)
class AppProjectDaoTest {

    @Before
    fun freshDatabase() = StandIn.resetDatabase()

    @Test
    fun projectIsInsertedReadUpdatedObservedAndDeleted() = runBlocking {
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).appProjectDao()
        val id = dao.insert(AppProject(appName = "Demo", url = "https://example.org", packageName = "top.evvivan.toapp.demo", versionName = "1.0"))
        assertTrue(id > 0)

        val stored = dao.getProjectById(id)!!
        assertEquals("Demo", stored.appName)
        assertEquals(ProjectStatus.DRAFT, stored.status)

        dao.update(stored.copy(status = ProjectStatus.GENERATED, apkPath = "/x.apk", isSingleHtmlMode = true))
        val updated = dao.getProjectById(id)!!
        assertEquals(ProjectStatus.GENERATED, updated.status)
        assertEquals("/x.apk", updated.apkPath)
        assertTrue(updated.isSingleHtmlMode)

        // first() takes the flow's current list and then stops collecting, so runBlocking can
        // return.
        assertEquals(listOf(id), dao.getAllProjects().first().map { it.id })
        assertEquals(listOf(id), dao.getCompletedProjects().first().map { it.id })

        dao.deleteById(id)
        assertNull(dao.getProjectById(id))
        assertTrue(dao.getAllProjectsOnce().isEmpty())
    }
}
