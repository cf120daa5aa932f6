// Stand-in for the game's script bundle (UI/main.js); the game itself is not part of this project.
