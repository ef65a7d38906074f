/*
 * Wraps an H2 TCP database server so it can be started, stopped and checked for running state, and
 * supplies a builder that turns port, base directory, remote-access and daemon settings into H2
 * command-line arguments. Start and stop check the running state and change it under one lock.
 * Each throws H2ServerException if the server is already in the requested state, and H2's
 * SQLException is rethrown wrapped in it.
 */
package org.h2.plus;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.h2.plus.exception.H2ServerException;
import org.h2.tools.Server;

public class H2Server {

    /**
     * Guards the running check together with start or stop, so two concurrent start calls cannot
     * both see a stopped server and both start it.
     */
    private final Object lock = new Object();
    private Server delegate;

    public int getPort() {
        return delegate.getPort();
    }

    /**
     * Lombok's NonNull makes a null delegate throw NullPointerException here rather than failing
     * later in getPort or start.
     */
    protected H2Server(@NonNull Server delegate) {
        this.delegate = delegate;
    }

    public static Builder builder(){
        return new Builder();
    }

    public H2Server start() throws H2ServerException {
        synchronized (lock) {
            if(isRunning()){
                throw new H2ServerException("Server is already running");
            }
            try {
                delegate.start();
            } catch (SQLException e) {
                throw new H2ServerException("Failed to start server", e);
            }
        }
        return this;
    }

    public H2Server stop() throws H2ServerException {
        synchronized (lock) {
            if(!isRunning()){
                throw new H2ServerException("Server is not running");
            }
            delegate.stop();
        }
        return this;
    }

    public boolean isRunning() {
        synchronized (lock) {
            return delegate.isRunning(false);
        }
    }

    public static class Builder {
        private int port = 0;
        private String baseDir = "./data";
        private boolean allowOthers = false;
        private boolean daemon = false;

        protected Builder(){}

        public Builder port(int port){
            this.port = port;
            return this;
        }

        public Builder baseDir(String baseDir){
            this.baseDir = baseDir;
            return this;
        }

        public Builder allowOthers(boolean allowOthers){
            this.allowOthers = allowOthers;
            return this;
        }

        public Builder daemon(boolean daemon){
            this.daemon = daemon;
            return this;
        }

        public H2Server build() throws H2ServerException {
            // Zero means pick a port; the field is overwritten, so a second build on the same
            // builder reuses this port instead of detecting another.
            if(port == 0){
                port = detectFreePort();
            }
            // For example, port 9092, the default base directory and allowOthers set give -tcp
            // -tcpPort 9092 -baseDir ./data -tcpAllowOthers.
            List<String> args = new ArrayList<>();
            args.add("-tcp");
            args.add("-tcpPort");
            args.add(String.valueOf(port));
            args.add("-baseDir");
            args.add(baseDir);
            if(allowOthers){
                args.add("-tcpAllowOthers");
            }
            if(daemon){
                args.add("-tcpDaemon");
            }
            try {
                return new H2Server(Server.createTcpServer(args.toArray(new String[0])));
            } catch (SQLException e) {
                throw new H2ServerException("Failed to build H2 server", e);
            }
        }

        protected int detectFreePort() throws H2ServerException {
            // Binding to port 0 lets the OS pick an unused port
            try (ServerSocket serverSocket = new ServerSocket(0))
            {
                // The port is read while the socket is still bound, and the socket closes when the
                // try block ends, leaving the port free for H2 to bind.
                int port = serverSocket.getLocalPort();
                serverSocket.setReuseAddress(true);
                return port;
            } catch (IOException e) {
                throw new H2ServerException("Failed to detect free port", e);
            }
        }

    }

}
