// Stand-in for the game's script bundle (UI/recovered-runtime.js); the game itself is not part of this project.
