/*
 * Renders a list of InstanceSummaryResponse items in a RecyclerView and picks one of three row
 * layouts from each item's transition type: 1 is a control row with only a title, 2 is a normal
 * row with a title and HTML-formatted variables, and 3 is a photo row. All three holders implement
 * InnerViewHolder, so showInnerStatus can draw the same nesting indicator for each of them. It
 * picks a status image from the item's inner status and level and may add one dashed-line view.
 * Photo rows first try Picasso with a URL built from the item's variables JSON; if that throws,
 * GetImageTask loads a Base64 image from the local repository or the web service in the background
 * and caches it. A tap on any row passes the bound item to the OnItemClick callback.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceSummaryResponse;
import com.alteren.osmobile.communication.RestWebserviceGetImage;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.StorageImageRequest;
import com.alteren.osmobile.model.TransitionPhoto;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class InstanceSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String PREFIX_PROTOCOL = "http";
    /**
     * The caller's list itself is kept, so getItemCount and every bind read its current contents.
     */
    private final List<InstanceSummaryResponse> instanceSummaryList;
    /**
     * Receives the item of a tapped row; it is invoked from the listener set in onBindViewHolder.
     */
    private final OnItemClick onItemClick;

    public InstanceSummaryAdapter(List<InstanceSummaryResponse> data,
                                  OnItemClick onItemClick) {
        this.instanceSummaryList = data;
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemViewType(int position) {
        // The transition type doubles as the view type, so onCreateViewHolder receives 1, 2 or 3
        // and must keep the same cases as onBindViewHolder.
        InstanceSummaryResponse isr = instanceSummaryList.get(position);
        return isr.getTypeTransition();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater;
        View itemView;

        // Each case inflates with attachToRoot false because RecyclerView attaches the row itself;
        // type 3 builds a PhotoViewHolder, 1 a ControlViewHolder and 2 a NormalViewHolder.
        switch (viewType) {
            case 3 :
                layoutInflater = LayoutInflater.from(parent.getContext());
                itemView = layoutInflater.inflate(R.layout.os_detail_photo_2, parent,false);
                viewHolder = new PhotoViewHolder(itemView);
                break;
            case 1 :
                layoutInflater = LayoutInflater.from(parent.getContext());
                itemView = layoutInflater.inflate(R.layout.os_detail_item_simple, parent,false);
                viewHolder = new ControlViewHolder(itemView);
                break;
            case 2 :
                layoutInflater = LayoutInflater.from(parent.getContext());
                itemView = layoutInflater.inflate(R.layout.os_detail_item, parent,false);
                viewHolder = new NormalViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        InstanceSummaryResponse summary = instanceSummaryList.get(position);
        int typeTransition = summary.getTypeTransition();
        // Switching on the same value that getItemViewType returned guarantees that the cast in
        // each bind method matches the holder created for that type.
        switch (typeTransition) {
            case 3 :
                bindPhotoView(holder, summary);
                break;
            case 1 :
                bindControlView(holder, summary);
                break;
            case 2 :
                bindNormalView(holder, summary);
                break;
        }

        // A new listener replaces the old one on every bind, so a recycled row reports the item it
        // shows now rather than the one it was first created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.onClick(summary);
            }
        });
    }

    private void bindNormalView(@NonNull RecyclerView.ViewHolder holder,
                                InstanceSummaryResponse summary) {
        NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
        normalViewHolder.textViewTitle.setText(summary.getStage().getDescription());
        String varValue = summary.variablesInString();
        // The variables go through TextUtil.getHtmlData, so HTML markup in them is shown styled
        // rather than as raw tags.
        normalViewHolder.textViewVariable.setText(getHtmlData(varValue));
        showInnerStatus(normalViewHolder, summary);
    }

    private void bindControlView(@NonNull RecyclerView.ViewHolder holder,
                                 InstanceSummaryResponse summary) {
        ControlViewHolder cntrlViewHolder = (ControlViewHolder) holder;
        cntrlViewHolder.textViewTitle.setText(summary.getStage().getDescription());
        showInnerStatus(cntrlViewHolder, summary);
    }

    private void bindPhotoView(@NonNull RecyclerView.ViewHolder holder,
                               InstanceSummaryResponse summary) {
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        photoViewHolder.textViewTitle.setText(summary.getStage().getDescription());
        showInnerStatus(photoViewHolder, summary);

        // For photo rows the variables string is read as JSON that locates the image, not as text
        // to display.
        loadImage(photoViewHolder, summary);
    }

    private void loadImage(PhotoViewHolder holder, InstanceSummaryResponse summary) {
        try {

            // Picasso shows the animated placeholder while loading and the photo placeholder if
            // the load fails; a RuntimeException thrown while building the URL or starting the
            // request falls through to the Base64 path instead.
            Picasso.get()
                    .load(getUrlFromVariable(summary.variablesInString()))
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.ic_photo_placeholder_ddd_240dp)
                    .into(holder.imageView);

        } catch (RuntimeException e) {

            // The fallback identifies the image by the item's id, which GetImageTask uses as the
            // transition id for both the cache and the web service.
            int transitionId = summary.getId();
            loadBitmapFrom64Image(holder.imageView, holder.progressBar, transitionId);

        }
    }

    /**
     * Parses the JSON into a StorageImageRequest and joins its URL and file name with a slash; for
     * example, URL "img" and name "a.jpg" give "img/a.jpg". A RuntimeException raised here,
     * including one from dereferencing a null toObject result, reaches the catch in loadImage.
     */
    private String getUrlFromVariable(String json) throws RuntimeException {
        DataSerializer dataSerializer = DataSerializer.getInstance();
        StorageImageRequest storageImageRequest = dataSerializer.
                toObject(json, StorageImageRequest.class);

        String imageUrl = storageImageRequest.getImageUrl();
        String imageName = storageImageRequest.getImageName();

        return imageUrl + "/" + imageName;
    }

    private void showInnerStatus(InnerViewHolder holder, InstanceSummaryResponse summary) {

        // The inner status selects the image family (1, 2 or 3), and the level selects the image
        // within that family and whether a dashed extension is added.
        int level = summary.getInnerStatusLevel();
        ViewGroup viewGroupDashed = holder.getViewGroupInnerDashed();
        ImageView statusImage = holder.getInnerStatusImageView();
        // Visibility and text are reset on every bind because holders are recycled; the task id
        // stays hidden unless a branch below shows it.
        statusImage.setVisibility(View.VISIBLE);
        TextView taskTextView = holder.getTextViewTask();
        taskTextView.setVisibility(View.GONE);
        taskTextView.setText(String.valueOf(summary.getTaskID()));

        // Clearing first keeps dashed views from piling up when a recycled row is bound again;
        // each bind adds at most one.
        viewGroupDashed.removeAllViews();

        switch (summary.getInnerStatus()) {
            // Status 1: level 0 shows inicio with no task id, level 1 shows sub_in, and level 2 or
            // more shows abre_dois, both of those showing the task id. Above level 2 one dashed
            // view is added, so level 3 and level 7 look the same.
            case 1:
                if (level == 0) {
                    statusImage.setImageResource(R.drawable.inicio);
                    taskTextView.setVisibility(View.GONE);
                } else if (level == 1) {
                    statusImage.setImageResource(R.drawable.sub_in);
                    taskTextView.setVisibility(View.VISIBLE);
                } else {
                    if (level >= 2) {
                        statusImage.setImageResource(R.drawable.abre_dois);
                        taskTextView.setVisibility(View.VISIBLE);
                    }

                    if (level > 2) {
                        // The dashed row is inflated with the application context and no parent,
                        // then attached to the holder's container.
                        Context ctx = statusImage.getContext().getApplicationContext();
                        LayoutInflater inflater = LayoutInflater.from(ctx);
                        View view = inflater.inflate(R.layout.inner_dashed, null);
                        viewGroupDashed.addView(view);
                    }
                }
                break;
            // Status 2: level 0 shows the continuous line and level 1 or more the
            // dotted-continuous line. Above level 1, one dashed view is added with its image
            // swapped for the dotted line. The task id stays hidden for this status.
            case 2:
                if (level == 0) {
                    statusImage.setImageResource(R.drawable.linha_continua_p_sete);
                } else if (level >= 1) {
                    statusImage.setImageResource(R.drawable.linhas_pontilhada_continua_p);

                    if (level > 1) {
                        Context ctx = statusImage.getContext().getApplicationContext();
                        LayoutInflater inflater = LayoutInflater.from(ctx);
                        View view = inflater.inflate(R.layout.inner_dashed, null);
                        ImageView imagem = view.findViewById(R.id.image_dashed_line);
                        imagem.setImageResource(R.drawable.linha_pontilhada_p_sete);
                        viewGroupDashed.addView(view);
                    }
                }
                break;
            // Status 3 follows status 1 but uses sub_out and fecha_dois, adds the dashed view
            // above level 2, and never shows the task id.
            case 3:
                if (level == 0) {
                    statusImage.setImageResource(R.drawable.linha_continua_p_sete);
                } else if (level == 1) {
                    statusImage.setImageResource(R.drawable.sub_out);
                } else {
                    if (level >= 2) {
                        statusImage.setImageResource(R.drawable.fecha_dois);
                    }

                    if (level > 2) {
                        viewGroupDashed.addView(LayoutInflater.from(statusImage.getContext().
                                getApplicationContext()).
                                inflate(R.layout.inner_dashed, null));
                    }
                }
                break;
        }
    }

    /**
     * Lets showInnerStatus work on any of the three holders without knowing its concrete type.
     */
    interface InnerViewHolder {

        ViewGroup getViewGroupInnerDashed();

        ImageView getInnerStatusImageView();

        TextView getTextViewTask();
    }

    /**
     * Holder for type 1 rows: a title plus the inner-status views.
     */
    static class ControlViewHolder extends RecyclerView.ViewHolder implements InnerViewHolder {

        TextView textViewTitle;
        ImageView imageViewInnerStatus;
        ViewGroup viewGroupInnerDashed;
        TextView textViewTask;

        ControlViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.text_view_step_title);
            imageViewInnerStatus = itemView.findViewById(R.id.image_view_inner_status);
            viewGroupInnerDashed = itemView.findViewById(R.id.layout_inner_dashed);
            textViewTask = itemView.findViewById(R.id.text_view_task_id);
        }

        @Override
        public ViewGroup getViewGroupInnerDashed() {
            return viewGroupInnerDashed;
        }

        @Override
        public TextView getTextViewTask() {
            return textViewTask;
        }

        @Override
        public ImageView getInnerStatusImageView() {
            return imageViewInnerStatus;
        }
    }

    /**
     * Holder for type 2 rows: the control row's views plus the variables text view.
     */
    static class NormalViewHolder extends RecyclerView.ViewHolder implements InnerViewHolder {

        TextView textViewTitle;
        TextView textViewVariable;
        ImageView imageViewInnerStatus;
        ViewGroup viewGroupInnerDashed;
        TextView textViewTask;

        NormalViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewTitle = itemView.findViewById(R.id.text_view_step_title);
            textViewVariable = itemView.findViewById(R.id.text_view_variable);
            imageViewInnerStatus = itemView.findViewById(R.id.image_view_inner_status);
            viewGroupInnerDashed = itemView.findViewById(R.id.layout_inner_dashed);
            textViewTask = itemView.findViewById(R.id.text_view_task_id);
        }

        @Override
        public TextView getTextViewTask() {
            return textViewTask;
        }

        @Override
        public ViewGroup getViewGroupInnerDashed() {
            return viewGroupInnerDashed;
        }

        @Override
        public ImageView getInnerStatusImageView() {
            return imageViewInnerStatus;
        }
    }

    /**
     * Holder for type 3 rows; imageView receives either the Picasso load or the GetImageTask
     * bitmap, and progressBar is shown only by GetImageTask.
     */
    static class PhotoViewHolder extends RecyclerView.ViewHolder implements InnerViewHolder {

        ProgressBar progressBar;
        TextView textViewTitle;
        ImageView imageView;
        ImageView imageViewInnerStatus;
        ViewGroup viewGroupInnerDashed;
        TextView textViewTask;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar_loading_image);
            textViewTitle = itemView.findViewById(R.id.text_view_step_title);
            imageView = itemView.findViewById(R.id.image_view);
            imageViewInnerStatus = itemView.findViewById(R.id.image_view_inner_status);
            viewGroupInnerDashed = itemView.findViewById(R.id.layout_inner_dashed);
            textViewTask = itemView.findViewById(R.id.text_view_task_id);
        }

        @Override
        public ImageView getInnerStatusImageView() {
            return imageViewInnerStatus;
        }

        @Override
        public TextView getTextViewTask() {
            return textViewTask;
        }

        @Override
        public ViewGroup getViewGroupInnerDashed() {
            return viewGroupInnerDashed;
        }
    }

    /**
     * Starts a fresh GetImageTask each time the Picasso path throws for a bound photo row.
     */
    private void loadBitmapFrom64Image(ImageView imageView, ProgressBar progressBar, int transitionId) {
        new GetImageTask(transitionId, imageView, progressBar).execute();
    }

    /**
     * onPreExecute shows the progress bar, doInBackground reads the cached Base64 string or
     * downloads and caches it, and onPostExecute sets the decoded bitmap or shows a toast, then
     * hides the progress bar.
     */
    static class GetImageTask extends AsyncTask<Void, Void, Bitmap> {

        private final int transitionId;
        /**
         * Views are held weakly so a pending task does not keep them from being garbage collected;
         * each use checks for null first.
         */
        private final WeakReference<ImageView> wkImageView;
        private final WeakReference<ProgressBar> wkProgressBarLoadingImage;

        public GetImageTask(int transitionId, ImageView imageView, ProgressBar progressBar) {
            this.transitionId = transitionId;
            wkImageView = new WeakReference<>(imageView);
            wkProgressBarLoadingImage = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar pb = wkProgressBarLoadingImage.get();
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap;
            try {
                // The local repository is tried first; a null or empty entry triggers a download
                // by transition id, and the result is saved so the next load skips the network.
                String base64Image = getPhotoLocally(transitionId);
                if (base64Image == null || base64Image.isEmpty()) {
                    RestWebserviceGetImage restWebserviceGetImage = RestWebserviceGetImage.getInstance();
                    base64Image = restWebserviceGetImage.getImage(transitionId);
                    saveCachePhoto(transitionId, base64Image);
                }
                // decodeByteArray returns null when the bytes are not an image, which reaches
                // onPostExecute the same way as an exception.
                byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (Exception e) {
                // Any exception, whether from the download, from Base64 decoding or from the
                // repository, is reported to Crashlytics and turned into a null bitmap.
                FirebaseCrashlyticsUtils.saveException(e);
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * Stores the Base64 string keyed by transition id through the repository that
         * RepositoryFactory creates.
         */
        private void saveCachePhoto(int transitionId, String photo) {
            TransitionPhoto transitionPhoto = new TransitionPhoto();
            transitionPhoto.setPhoto(photo);
            transitionPhoto.setTransitionID(transitionId);
            RepositoryFactory.getInstance().createTransitionPhotoRepository().save(transitionPhoto);
        }

        /**
         * Returns null when the repository has no record for the transition.
         */
        public String getPhotoLocally(int transitionId) {
            String photo = null;
            TransitionPhoto transitionPhoto = RepositoryFactory.getInstance().createTransitionPhotoRepository()
                    .getPhotoByTransition(transitionId);
            if (transitionPhoto != null) {
                photo = transitionPhoto.getPhoto();
            }
            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap is reported with a short toast using the context from
            // ApplicationContext.getAppContext, because the task holds no view strongly.
            if (bitmap == null) {
                Context context = ApplicationContext.getAppContext();
                Toast.makeText(context, R.string.fail_to_get_photo, Toast.LENGTH_SHORT).show();
            } else {
                updateImageView(bitmap);
            }

            // The progress bar is hidden in both outcomes.
            ProgressBar pb = wkProgressBarLoadingImage.get();
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
        }

        private void updateImageView(Bitmap bitmap) {
            ImageView iv = wkImageView.get();
            if (iv != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    private static Spanned getHtmlData(String data) {
        // Delegates to TextUtil, so rows here and the detail screen render HTML the same way.
        return TextUtil.getHtmlData(data);
    }

    @Override
    public int getItemCount() {
        return instanceSummaryList.size();
    }

    /**
     * Callback invoked with the bound item when a row is tapped.
     */
    public interface OnItemClick {
        void onClick(InstanceSummaryResponse isItem);
    }
}
