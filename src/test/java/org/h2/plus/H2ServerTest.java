/*
 * Tests H2Server's builder, its start and stop lifecycle, its error messages and its constructor.
 * JUnit gives each test a fresh temporary baseDir. The build helper creates the database there
 * through an embedded connection before building the server, and connect then reaches that
 * database over TCP on the port the server reports.
 */
package org.h2.plus;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.h2.plus.exception.H2ServerException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2ServerTest {

    @TempDir
    Path baseDir;

    /**
     * Every caller passes 0 and then reads the real port back through getPort, so a test never
     * depends on a fixed port.
     */
    private H2Server build(int port) throws Exception {
        // The database exists only under baseDir, so a client reaches it only if baseDir is used.
        DriverManager.getConnection("jdbc:h2:" + baseDir + "/db").close();
        return H2Server.builder().port(port).baseDir(baseDir.toString()).allowOthers(true).daemon(true).build();
    }

    private Connection connect(H2Server server) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/db");
    }

    @Test
    void buildPicksFreePort() throws Exception {
        H2Server server = H2Server.builder().baseDir(baseDir.toString()).build();
        assertTrue(server.getPort() > 0);
        assertFalse(server.isRunning());
    }

    @Test
    void startServesDatabaseUnderBaseDir() throws Exception {
        H2Server server = build(0);
        assertSame(server, server.start());
        assertTrue(server.isRunning());
        try (Connection c = connect(server)) {
            assertTrue(c.createStatement().executeQuery("SELECT 1").next());
        }
        server.stop();
    }

    @Test
    void stopRefusesClientsAndAllowsRestart() throws Exception {
        H2Server server = build(0).start();
        assertSame(server, server.stop());
        assertFalse(server.isRunning());
        assertThrows(SQLException.class, () -> connect(server).close());
        server.start();
        connect(server).close();
        server.stop();
    }

    @Test
    void outOfOrderCallsThrow() throws Exception {
        H2Server server = build(0).start();
        assertEquals("Server is already running", assertThrows(H2ServerException.class, server::start).getMessage());
        server.stop();
        assertEquals("Server is not running", assertThrows(H2ServerException.class, server::stop).getMessage());
    }

    @Test
    void startOnHeldPortThrows() throws Exception {
        // The ServerSocket binds a port the OS picks and keeps it open for the whole block, so the
        // server cannot bind it; the test expects the SQLException as the cause and the server
        // still reported as not running.
        try (ServerSocket held = new ServerSocket(0)) {
            H2Server server = build(held.getLocalPort());
            H2ServerException e = assertThrows(H2ServerException.class, server::start);
            assertEquals("Failed to start server", e.getMessage());
            assertInstanceOf(SQLException.class, e.getCause());
            assertFalse(server.isRunning());
        }
    }

    @Test
    void nullDelegateIsRejected() {
        // The constructor rejects a null delegate at once, not at start.
        assertThrows(NullPointerException.class, () -> new H2Server(null));
    }
}
