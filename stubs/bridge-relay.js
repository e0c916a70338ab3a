// Stands in for the Socket.IO server that the app's SocketIOManager talks to: it passes each
// bridgeEvent it gets to the other connected clients unchanged and answers nothing by itself.
// Usage: node stubs/bridge-relay.js [port]   (a free port when none is given; it prints the one it took)
const { createServer } = require("http");
const { Server } = require("socket.io");

const httpServer = createServer();
const io = new Server(httpServer);

io.on("connection", (socket) => {
  socket.on("bridgeEvent", (message) => socket.broadcast.emit("bridgeEvent", message));
  socket.on("disconnect", () => console.log(`left ${socket.id}`));
});

httpServer.listen(Number(process.argv[2] || 0), "127.0.0.1", () => {
  console.log(`listening ${httpServer.address().port}`);
});
