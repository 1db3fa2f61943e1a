package org.nortador.sharedui.dice

import javafx.animation.Interpolator
import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.scene.Group
import javafx.scene.image.Image
import javafx.scene.paint.Color
import javafx.scene.paint.PhongMaterial
import javafx.scene.shape.MeshView
import javafx.scene.shape.TriangleMesh
import javafx.scene.transform.Rotate
import javafx.scene.transform.Transform
import javafx.scene.transform.Translate
import javafx.util.Duration

import kotlin.random.Random

/**
 * A cube made of six textured quads. The rotations carry the roll and pivot on the point given to
 * move.
 */
class Die6(dieSize: Double = SIZE) : Group() {
    private val rotateX = Rotate(0.0, 0.0, 0.0, 0.0, Rotate.X_AXIS)
    private val rotateY = Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Y_AXIS)
    private val rotateZ = Rotate(0.0, 0.0, 0.0, 0.0, Rotate.Z_AXIS)
    private val translate = Translate()

    init {
        val materials = listOf(
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die1.png").use { Image(it) }
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die2.png").use { Image(it) }
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die3.png").use { Image(it) }
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die4.png").use { Image(it) }
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die5.png").use { Image(it) }
                specularColor = Color.WHITE
            },
            PhongMaterial().apply {
                diffuseMap = javaClass.getResourceAsStream("/dice/die6.png").use { Image(it) }
                specularColor = Color.WHITE
            }
        )

        // Define the transformations for each face
        val faceTransforms = listOf(
            listOf<Transform>(Translate(0.0, 0.0, dieSize / 2)),
            listOf(Rotate(180.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)),
            listOf(Rotate(90.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)),
            listOf(Rotate(-90.0, Rotate.Y_AXIS), Translate(0.0, 0.0, dieSize / 2)),
            listOf(Rotate(-90.0, Rotate.X_AXIS), Translate(0.0, 0.0, dieSize / 2)),
            listOf(Rotate(90.0, Rotate.X_AXIS), Translate(0.0, 0.0, dieSize / 2))
        )

        // Add each face to the group with texture and transformations
        for (i in 0..5) {
            // Index i selects both the material and the transforms, so dieN.png belongs to the
            // face at list position N - 1.
            val face = buildQuad(dieSize)
            face.material = materials[i]
            // Each quad starts in the XY plane at z = 0. Its Translate acts first and pushes it
            // dieSize / 2 along +z, then the Rotate swings it to its side.
            face.transforms.addAll(faceTransforms[i])
            children.add(face)
        }

        // The rotations come before the Translate that move sets. JavaFX applies the
        // last-listed transform to points first, so the die is shifted, then spun about pivots
        // that move sets to that same spot.
        transforms.addAll(rotateX, rotateY, rotateZ, translate)
    }

    fun move(x: Double, y: Double, z: Double) {
        translate.x = x
        translate.y = y
        translate.z = z

        // Update all rotation pivot points to match new position
        updateRotationPivots(x, y, z)
    }

    private fun updateRotationPivots(x: Double, y: Double, z: Double) {
        rotateX.pivotX = x
        rotateX.pivotY = y
        rotateX.pivotZ = z
        rotateY.pivotX = x
        rotateY.pivotY = y
        rotateY.pivotZ = z
        rotateZ.pivotX = x
        rotateZ.pivotY = y
        rotateZ.pivotZ = z
    }

    /**
     * Angles animate from their current values to absolute targets, and EASE_OUT slows them toward
     * the end.
     */
    fun roll(endSide: Int) {
        require(endSide in 1..6) { "endSide must be between 1 and 6" }

        // Generate final rotations to show the specified side
        val finalRotations = getFinalRotationsForSide(endSide)

        // Total time for the roll (in milliseconds)
        val duration = Duration.millis(ROLLING_TIME)

        // Create the timeline animation
        val timeline = Timeline(
            KeyFrame(
                duration,
                KeyValue(rotateX.angleProperty(), finalRotations.first + randomTurns(), Interpolator.EASE_OUT),
                KeyValue(rotateY.angleProperty(), finalRotations.second + randomTurns(), Interpolator.EASE_OUT),
                KeyValue(rotateZ.angleProperty(), finalRotations.third + randomTurns(), Interpolator.EASE_OUT)
            )
        )

        // Play the animation
        timeline.play()
    }

    // Helper function to generate random full rotations (360 degrees each)
    private fun randomTurns(): Double {
        // Whole turns leave the final face unchanged, so each axis spins a different amount.
        return 360.0 * Random.nextInt(1, 3) // 1 or 2 full rotations
    }

    // Returns the final rotation angles based on the desired side of the die
    private fun getFinalRotationsForSide(side: Int): Triple<Double, Double, Double> {
        // Each triple brings the face showing dieN.png to -z, toward the camera. Example: face 3
        // sits at +x, and a further 90 degrees about Y moves it to -z. The else branch is
        // unreachable from roll.
        return when (side) {
            1 -> Triple(0.0, 180.0, 0.0)
            2 -> Triple(0.0, 0.0, 0.0)
            3 -> Triple(0.0, 90.0, 0.0)
            4 -> Triple(0.0, -90.0, 0.0)
            5 -> Triple(-90.0, 0.0, 0.0)
            6 -> Triple(90.0, 0.0, 0.0)
            else -> Triple(0.0, 0.0, 0.0)
        }
    }

    private fun buildQuad(size: Double): MeshView {
        // The corners sit at ±h. With SIZE 20 that gives ±10.
        val h = size.toFloat() / 2
        val points = floatArrayOf(
            -h, -h, 0f,  /* idx 0 */
            h, -h, 0f,  /* idx 1 */
            h, h, 0f,  /* idx 2 */
            -h, h, 0f   /* idx 3 */
        )
        val texCoords = floatArrayOf(
            0f, 0f,  /* idx 0 */
            1f, 0f,  /* idx 1 */
            1f, 1f,  /* idx 2 */
            0f, 1f   /* idx 3 */
        )
        // Each triangle lists three point/texCoord index pairs. t0 and t1 split the square along
        // the 0 to 2 diagonal.
        val faces = intArrayOf(
            0, 0, 1, 1, 2, 2,  /* t0 */
            0, 0, 2, 2, 3, 3 /* t1 */
        )

        val mesh = TriangleMesh()
        mesh.points.setAll(*points)
        mesh.texCoords.setAll(*texCoords)
        mesh.faces.setAll(*faces)

        return MeshView(mesh)
    }

    companion object {
        const val SIZE = 20.0
        const val ROLLING_TIME = 1500.0
    }
}
