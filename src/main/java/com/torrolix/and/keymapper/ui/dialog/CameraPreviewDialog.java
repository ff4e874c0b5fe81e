/*
 * Opens one OpenCV JavaCameraView preview dialog at a time. Frames and start and stop events go to
 * a CameraFrameHandler, and touches go to the given listener. The static cameraDialogOpen flag is
 * set before the work is posted to the main thread, so a second call is ignored. Cancel, the
 * Cancel button and Apply each clear the flag and disable the camera view before dismissing.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.CameraFrameHandler;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;

public final class CameraPreviewDialog
{

    /**
     * Package-private; set on the calling thread before the post, so calls in quick succession
     * already see it.
     */
    static boolean cameraDialogOpen = false;


    public static void showCameraPreview(int cameraIndex, CameraFrameHandler frameHandler, View.OnTouchListener previewTouchListener, final Context context)
    {
        if (!cameraDialogOpen)
        {
            cameraDialogOpen = true;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {

                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The camera index is passed both to the constructor and through
                    // setCameraIndex.
                    final JavaCameraView view = new JavaCameraView(context, cameraIndex);
                    view.setCameraIndex(cameraIndex);
                    view.setCvCameraViewListener(new CameraBridgeViewBase.CvCameraViewListener2()
                    {
                        @Override
                        public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame)
                        {
                            // The Mat returned by the handler is what the view draws for this
                            // frame.
                            return frameHandler.onCameraFrame(inputFrame);
                        }

                        @Override
                        public void onCameraViewStarted(int w, int h)
                        {
                            frameHandler.onCameraViewStarted(w, h);
                        }

                        @Override
                        public void onCameraViewStopped()
                        {
                            frameHandler.onPreviewStopped();
                        }
                    });
                    view.setOnTouchListener(previewTouchListener);

                    builder.setView(view);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Each closing path clears the flag so a later call can open the
                            // preview again, and disables the view to stop the camera.
                            cameraDialogOpen = false;
                            view.disableView();
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cameraDialogOpen = false;
                            view.disableView();
                            dialog.dismiss();
                        }
                    });

                    // Apply only clears the flag and closes, just as Cancel does.
                    builder.setPositiveButton(R.string.general_apply, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                cameraDialogOpen = false;
                            }
                            catch (final Exception e)
                            {
                                // Errors are ignored
                                String tag = Dialogs.TAG;
                            }
                            finally
                            {
                                view.disableView();
                                dialog.dismiss();
                            }
                        }
                    });

                    Dialogs.showDialog(builder.create(), true);

                    // The view is enabled after the dialog is shown, so the camera starts once the
                    // view is on screen.
                    view.enableView();
                }
            });
        }
    }

}
