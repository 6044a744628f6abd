/* The stand-in host: does the part of Forge and an integrated Minecraft game that starts a mod. */
package host;

public final class StandInHost {
    public static void main(String[] args) {
        System.out.println("stand-in host: no mod classes yet");
    }
}
