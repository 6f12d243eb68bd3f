# The game description that the engine loads at NativeInit.
name MiniSquadron
