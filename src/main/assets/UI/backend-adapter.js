// Stand-in for the game's script bundle (UI/backend-adapter.js); the game itself is not part of this project.
