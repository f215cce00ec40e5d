package nl.elvivik.ijsco.data;

public class GroepsUitslagen {
}
