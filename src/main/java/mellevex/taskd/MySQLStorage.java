/*
 * Implements Storage over the single table taskd_queue, where each task is a row found by its
 * queue name and task name. Every method is synchronized on the instance and fetches the shared
 * connection from IMEnv.getDB on each call, so a closed connection is reopened at that point. SQL
 * errors never escape: they are logged through Helper.ERRORLOG and turned into an empty array,
 * false or null. addTask uses ON DUPLICATE KEY UPDATE, so an insert that clashes on a unique key
 * updates the existing row instead of failing.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MySQLStorage implements Storage
{
    /**
     * Concatenated into each statement because JDBC placeholders can bind only values, not table
     * names.
     */
    private static final String TABLE = "taskd_queue";

    /**
     * Opens the shared connection once, so an unreachable database fails here.
     */
    public MySQLStorage() throws SQLException
    {
        IMEnv.getDB();
    }

    public synchronized String[] getTaskNamesFromQueue(Queue queue)
    {
        // A failed query also returns an empty array, the same result as a queue with no tasks.
        ArrayList<String> names = new ArrayList<String>();
        // Names come back in the database's collation order. TaskObject.generateFileName starts
        // each name with a four-digit zero-padded priority, so for priorities 0 to 9999 this lists
        // tasks by priority first.
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
            "SELECT name FROM " + TABLE + " WHERE queue=? ORDER BY name"))
        {
            st.setString(1, queue.getName());
            try (ResultSet rs = st.executeQuery())
            {
                while (rs.next())
                {
                    names.add(rs.getString(1));
                }
            }
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return names.toArray(new String[0]);
    }

    public synchronized boolean isTaskExists(Queue queue, String name)
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
            "SELECT 1 FROM " + TABLE + " WHERE queue=? AND name=?"))
        {
            st.setString(1, queue.getName());
            st.setString(2, name);
            try (ResultSet rs = st.executeQuery())
            {
                // True as soon as one matching row exists; no column is read.
                return rs.next();
            }
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        // Also reached after an SQL error, so a failed lookup reads the same as a missing task.
        return false;
    }

    /**
     * Replaces a task already under the target name, as a file rename does. The target is left
     * alone when the source does not exist.
     */
    public synchronized boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName)
    {
        // Checked before anything is deleted, so a missing source returns false and leaves any row
        // under the target name untouched.
        if (!isTaskExists(fromQueue, fromName))
        {
            return false;
        }
        // Without this guard, moving a task onto its own key would delete the very row the update
        // is meant to move, so the move counts as done.
        if (fromQueue == toQueue && fromName.equals(toName))
        {
            return true;
        }
        try (PreparedStatement delete = IMEnv.getDB().prepareStatement(
                "DELETE FROM " + TABLE + " WHERE queue=? AND name=?");
            PreparedStatement update = IMEnv.getDB().prepareStatement(
                "UPDATE " + TABLE + " SET queue=?, name=? WHERE queue=? AND name=?"))
        {
            // The delete first clears any row already holding the target queue and name, which
            // lets the update below take that key. The two statements run separately on the shared
            // connection.
            delete.setString(1, toQueue.getName());
            delete.setString(2, toName);
            delete.executeUpdate();
            update.setString(1, toQueue.getName());
            update.setString(2, toName);
            update.setString(3, fromQueue.getName());
            update.setString(4, fromName);
            // True only when the update moved at least one row.
            return update.executeUpdate() > 0;
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    public synchronized boolean deleteTask(Queue fromQueue, String taskName)
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
            "DELETE FROM " + TABLE + " WHERE queue=? AND name=?"))
        {
            st.setString(1, fromQueue.getName());
            st.setString(2, taskName);
            // False when no row matched, as well as after an SQL error.
            return st.executeUpdate() > 0;
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }

    public synchronized String readTask(Queue fromQueue, String taskName)
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
            "SELECT content FROM " + TABLE + " WHERE queue=? AND name=?"))
        {
            st.setString(1, fromQueue.getName());
            st.setString(2, taskName);
            try (ResultSet rs = st.executeQuery())
            {
                // Only the first matching row is read. The method returns null when there is no
                // row or the query fails.
                if (rs.next())
                {
                    return rs.getString(1);
                }
            }
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return null;
    }

    public synchronized boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer)
    {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
            "INSERT INTO " + TABLE + " (queue, name, content, script, study_uid, peer) VALUES (?, ?, ?, ?, ?, ?)"
            + " ON DUPLICATE KEY UPDATE content=VALUES(content), script=VALUES(script),"
            + " study_uid=VALUES(study_uid), peer=VALUES(peer)"))
        {
            // The update branch rewrites only content, script, study_uid and peer, so the queue
            // and name columns of an existing row never change. The method returns true whether a
            // row was inserted or updated.
            st.setString(1, queue.getName());
            st.setString(2, taskName);
            st.setString(3, content);
            st.setString(4, scriptName);
            st.setString(5, studyUID);
            st.setString(6, peer);
            st.executeUpdate();
            return true;
        }
        catch (SQLException ex)
        {
            Helper.ERRORLOG("NewTaskd.MySQLStorage", Helper.toString(ex));
        }
        return false;
    }
}
