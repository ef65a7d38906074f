package org.h2.plus;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Starts a server on a free port, writes a few rows over TCP and reads them back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String baseDir = Files.createTempDirectory("h2-plus").toString();
        // H2 2.x does not create a database for a remote client, so it is created embedded first.
        DriverManager.getConnection("jdbc:h2:" + baseDir + "/example").close();
        // With no port set, build picks a free one; start returns the same server, so the calls
        // chain.
        H2Server server = H2Server.builder().baseDir(baseDir).build().start();
        System.out.println("H2 server on port " + server.getPort());
        // The path after the port resolves under baseDir, reaching the database created above.
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + server.getPort() + "/example")) {
            c.createStatement().execute("CREATE TABLE city(id INT PRIMARY KEY, name VARCHAR(50))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO city VALUES (?, ?)");
            String[] names = {"Oslo", "Lima", "Pune"};
            for (int i = 0; i < names.length; i++) {
                insert.setInt(1, i + 1);
                insert.setString(2, names[i]);
                insert.executeUpdate();
            }
            ResultSet rows = c.createStatement().executeQuery("SELECT id, name FROM city ORDER BY id");
            while (rows.next()) {
                System.out.println(rows.getInt(1) + " " + rows.getString(2));
            }
        } finally {
            // Stopped in finally so the port is released even when a statement fails.
            server.stop();
        }
    }
}
